/*
 * Converts a model graph to JSON and back, column by column, using the table the resolver gives
 * for the class. Simple columns go through the simple JSON converter. Reference and collection
 * columns recurse through this class or the array converter and are then merged into the result by
 * a populator. The arguments map passes unchanged through every nested call and decides whether a
 * referenced model is written in full or as its pk alone. In mirror mode the local and cloud
 * primary keys are swapped on the way out and on the way in. All collaborators are set through
 * setters and must be present before conversion.
 */
package pl.torvitec.database.converters.impl.json;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.torvitec.database.config.CloudConfiguration;
import pl.torvitec.database.converters.AdvancedConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.populators.Populator;
import pl.torvitec.database.populators.impl.JsonPopulator;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.schema.Table;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.utils.ModelUtils;

public class JsonObjectConverter implements AdvancedConverter<Model, JSONObject> {

    private SimpleJsonConverter simpleJsonConverter;

    private JsonArrayConverter arrayConverter;

    private JsonPopulator jsonPopulator;

    private Populator objectPopulator;

    private TableResolver tableResolver;

    /**
     * Argument key holding the class of the top-level model; a model of any other class counts as
     * a reference.
     */
    public static final String CLASS_TO_BE_SAVED = "classToBeSaved";

    /**
     * Argument key; when its value is Boolean.TRUE, models whose class differs from
     * CLASS_TO_BE_SAVED are written as {"pk": ...} only.
     */
    public static final String POPULATE_ONLY_PK = "populateOnlyPk";

    /**
     * Argument key; when its value is ModelStatus.CACHED, decoded models are marked CACHED instead
     * of SYNCED.
     */
    public static final String MODEL_FROM_CACHE = "cached";

    private CloudConfiguration configuration;

    @Override
    public JSONObject convertTo(Model source) throws ConversionException {
        // Seeds the arguments with the model's own class so the top model is written in full;
        // POPULATE_ONLY_PK is absent here, so referenced models are written in full too.
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put(CLASS_TO_BE_SAVED, source.getClass());

        return convertTo(source.getClass(), source, arguments);
    }

    @Override
    public JSONObject convertTo(Class sourceClass, Model source, Map<String, Object> arguments) throws ConversionException {
        JSONObject json;
        boolean onlyPk = false;

        if (arguments != null) {
            // The match is on the runtime class of this model, so a referenced model of the same
            // class as the top one is still written in full.
            boolean itsMe = source.getClass().equals(arguments.get(CLASS_TO_BE_SAVED));

            if (!itsMe && Boolean.TRUE.equals(arguments.get(POPULATE_ONLY_PK))) {
                onlyPk = true;
            } else {
                onlyPk = false;
            }
        }

        Table table = tableResolver.getTable(sourceClass);
        Map<Column, Object> references = new HashMap<>();

        for (Column column : table.getColumns()) {

            // Simple columns are left to simpleJsonConverter; only reference and collection
            // columns are gathered here.
            if (column.isSimple()) continue;

            Field field = column.getModelField();

            try {
                field.setAccessible(true);
                Object object = field.get(source);


                if (object != null) {
                    if (column.isCollection() && object instanceof List) {
                        List<Model> collection = (List<Model>) object;

                        // An empty list adds no key at all, unlike a null reference, which is
                        // written as JSON null.
                        if (!collection.isEmpty()) {
                            references.put(column, arrayConverter.convertTo(column.getReferenceClass(), collection, arguments));
                        }

                        continue;
                    }

                    // Recursion with the column's reference class; with POPULATE_ONLY_PK set this
                    // yields {"pk": ...} for a referenced model of another class.
                    references.put(column, convertTo(column.getReferenceClass(), (Model) object, arguments));

                } else {
                    references.put(column, JSONObject.NULL);
                }
            } catch (IllegalAccessException e) {
                throw new ConversionException("Can't get value of " + field.getName() + " field");
            }
        }

        // Mirror mode moves the cloud pk into the pk field and clears the cloud pk on the source
        // model itself, so the model stays changed after the call. It runs before the pk check
        // below, so a model holding only a cloud pk passes that check.
        if (configuration.enableMirrorMode() && source.getCloudPk() != null) {
            try {
                ModelUtils.setPk(source, source.getCloudPk());
                ModelUtils.setCloudPk(source, null);
            } catch (IllegalAccessException e) {
                throw new ConversionException("Can't set model pk");
            }
        }

        if (!onlyPk) {
            json = simpleJsonConverter.convertTo(sourceClass, source, arguments);
        } else {
            // A pk-only reference needs a pk: a referenced model whose pk is still null stops the
            // conversion here.
            if (source.getPk() == null) {
                throw new InvalidConfigurationException("Referenced model has not been saved yet: " + table.getName());
            }

            try {
                json = new JSONObject();
                json.put("pk", source.getPk());
            } catch (JSONException e) {
                throw new ConversionException("Can not convert model to JSON");
            }
        }

        // References are merged last so they land in the JSON built above, whichever of the two
        // forms it took.
        if (!references.isEmpty()) {
            jsonPopulator.populate(json, references);
        }

        return json;
    }

    @Override
    public Model convertFrom(Class mClass, JSONObject source, Map<String, Object> arguments) throws ConversionException {
        Table table = tableResolver.getTable(mClass);
        Map<Column, Object> references = new HashMap<>();

        for (Column column : table.getColumns()) {
            if (column.isSimple()) continue;

            // Absent keys and explicit nulls are both skipped, so such reference fields keep
            // whatever simpleJsonConverter left in them.
            if (!source.has(column.getName()) || source.isNull(column.getName())) continue;

            try {
                if (column.isCollection()) {
                    references.put(column, arrayConverter.convertFrom(column.getReferenceClass(), source.getJSONArray(column.getName()), arguments));
                    continue;
                }

                references.put(column, convertFrom(column.getReferenceClass(), source.getJSONObject(column.getName()), arguments));
            } catch (JSONException e) {
                // getJSONArray and getJSONObject throw when the value has the wrong JSON type,
                // e.g. a number where an object is expected.
                throw new InvalidConfigurationException(e);
            }
        }

        Model model = simpleJsonConverter.convertFrom(mClass, source, arguments);

        // Reverse of the outgoing swap: the received pk becomes the cloud pk and the local pk is
        // cleared, e.g. pk 17 becomes cloudPk 17 with pk null.
        if (configuration.enableMirrorMode() && model.getPk() != null) {
            try {
                ModelUtils.setCloudPk(model, model.getPk());
                ModelUtils.setPk(model, null);
            } catch (IllegalAccessException e) {
                throw new ConversionException("Can't set model pk");
            }
        }

        if (!references.isEmpty()) {
            objectPopulator.populate(model, references);
        }

        try {
            // Status is set after the references are populated; without arguments or without the
            // CACHED marker the model is SYNCED.
            ModelUtils.setModelStatus(model, (arguments != null && Model.ModelStatus.CACHED.equals(arguments.get(MODEL_FROM_CACHE))) ? Model.ModelStatus.CACHED : Model.ModelStatus.SYNCED);
        } catch (IllegalAccessException e) {
            throw new ConversionException("Can't set model as synchronized");
        }

        return model;
    }

    @Override
    public Model convertFrom(JSONObject source) throws ConversionException {
        return null;
    }

    public void setSimpleJsonConverter(SimpleJsonConverter simpleJsonConverter) {
        this.simpleJsonConverter = simpleJsonConverter;
    }

    public void setArrayConverter(JsonArrayConverter arrayConverter) {
        this.arrayConverter = arrayConverter;
    }

    public void setTableResolver(TableResolver tableResolver) {
        this.tableResolver = tableResolver;
    }

    public void setObjectPopulator(Populator objectPopulator) {
        this.objectPopulator = objectPopulator;
    }

    public void setJsonPopulator(JsonPopulator jsonPopulator) {
        this.jsonPopulator = jsonPopulator;
    }

    public void setConfiguration(CloudConfiguration configuration) {
        this.configuration = configuration;
    }
}
