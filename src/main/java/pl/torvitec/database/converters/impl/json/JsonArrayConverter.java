/*
 * Turns a list of models into a JSON array and back, one element at a time, by handing each
 * element to the object converter. The object converter calls back into this class for collection
 * columns, and the two are wired to each other through setters. setObjectConverter must therefore
 * run before either conversion. An empty source gives an empty array or list.
 */
package pl.torvitec.database.converters.impl.json;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import pl.torvitec.database.converters.AdvancedListConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.models.Model;

public class JsonArrayConverter implements AdvancedListConverter<JSONArray> {

    private JsonObjectConverter objectConverter;

    @Override
    public JSONArray convertTo(Class<? extends Model> mClass, List<Model> source, Map<String, Object> arguments) throws ConversionException {
        JSONArray array = new JSONArray();

        for (Model model : source) {
            // Element order is kept, and the same arguments map goes to every element, so the
            // pk-only rule applies to each one alike.
            array.put(objectConverter.convertTo(mClass, model, arguments));
        }
        return array;
    }

    @Override
    public List<Model> convertFrom(Class<? extends Model> mClass, JSONArray source, Map<String, Object> arguments) throws ConversionException {

        List<Model> list = new LinkedList<>();

        try {
            for (int i = 0; i < source.length(); i++) {
                // getJSONObject throws when an element is not a JSON object, e.g. [5], and that
                // ends the whole conversion with a ConversionException.
                list.add(objectConverter.convertFrom(mClass, source.getJSONObject(i), arguments));
            }
        } catch (JSONException e) {
            throw new ConversionException("Can't convert json array to list of models, invalid structure");
        }

        return list;
    }

    public void setObjectConverter(JsonObjectConverter objectConverter) {
        this.objectConverter = objectConverter;
    }
}
