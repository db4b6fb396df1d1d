/*
 * Maps single column values between model fields and a JSONObject for the shared model converter
 * base. The base calls setValue when writing and getValue when reading. Only syncable columns are
 * touched in either direction. Byte arrays travel as JSON arrays of numbers, and dates as strings
 * in the pattern from the database.date.format project property.
 */
package pl.torvitec.database.converters.impl.json;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.AbstractModelConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.utils.ProjectProperties;

public class SimpleJsonConverter extends AbstractModelConverter<JSONObject> {

    public SimpleJsonConverter(Context context, DatabaseConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    protected JSONObject createTarget() {
        return new JSONObject();
    }

    @Override
    protected void setValue(JSONObject target, Column column, Object value) {
        // Non-syncable columns are skipped entirely, so their key never appears in the JSON.
        boolean syncable = column.isSyncable();

        try {
            if (syncable) {
                if (value == null) {
                    // Writing JSONObject.NULL keeps the key in the output; getValue reads it back
                    // as null, just as it would a missing key.
                    target.put(column.getName(), JSONObject.NULL);

                } else if (value instanceof byte[]) {
                    // byte[] to JSON support
                    JSONArray bytes = new JSONArray();

                    for (byte oneByte : (byte[]) value) {
                        // Each signed byte becomes a number, e.g. {1, -2} becomes [1,-2].
                        bytes.put(oneByte);
                    }

                    target.put(column.getName(), bytes);

                } else if (value instanceof Date) {
                    //date to JSON support
                    String dateFormat = ProjectProperties.getInstance(getContext()).getString("database.date.format");
                    target.put(column.getName(), new SimpleDateFormat(dateFormat).format(value));

                } else {
                    target.put(column.getName(), value);
                }
            }
        } catch (JSONException e) {
            throw new ConversionException("Can not convert model to JSON");
        }
    }

    @Override
    protected Object getValue(Column column, JSONObject source) {
        Object value = null;

        try {
            // isNull is also true when the key is missing, so an absent key and a JSON null both
            // yield null.
            if (column.isSyncable() && source != null && !source.isNull(column.getName())) {
                Class type = column.getModelField().getType();

                // A column with an output type is read as that type rather than the field's
                // declared type.
                if (column.getOutputType() != null) {
                    type = column.getOutputType();
                }

                if (type == short.class || type == Short.class) {
                    value = (short) source.getInt(column.getName());

                } else if (type == byte.class || type == Byte.class) {
                    // Narrowing casts wrap out-of-range numbers, e.g. 300 read into a byte column
                    // becomes 44.
                    value = (byte) source.getInt(column.getName());

                } else if (type == int.class || type == Integer.class) {
                    value = source.getInt(column.getName());

                } else if (type == long.class || type == Long.class) {
                    value = source.getLong(column.getName());

                } else if (type == float.class || type == Float.class) {
                    value = (float) source.getDouble(column.getName());

                } else if (type == double.class || type == Double.class) {
                    value = source.getDouble(column.getName());

                } else if (type == boolean.class || type == Boolean.class) {
                    value = source.getBoolean(column.getName());

                } else if (type == String.class) {
                    value = source.getString(column.getName());

                } else if (type == byte[].class) {
                    JSONArray array = source.getJSONArray(column.getName());
                    // Each element is read as an int and cast back to a byte, reversing the layout
                    // setValue writes.
                    value = new byte[array.length()];

                    for (int i = 0; i < array.length(); i++) {
                        ((byte[]) value)[i] = (byte) array.getInt(i);
                    }

                } else if (type == Date.class) {
                    String dateString = source.getString(column.getName());
                    String dateFormat = ProjectProperties.getInstance(getContext()).getString("database.date.format");

                    // The text must match the pattern setValue used; otherwise the ParseException
                    // surfaces as ConversionException.
                    value = new SimpleDateFormat(dateFormat).parse(dateString);
                }
            }
        } catch (JSONException | ParseException e) {
            throw new ConversionException("Can not convert model to JSON");
        }

        // Types not listed above, and skipped columns, yield null.
        return value;
    }
}
