/*
 * Saves an Item with a category and a list of tags into a local-only database, then converts it to
 * JSON and back. JsonObjectConverter and JsonArrayConverter are wired to each other by hand,
 * together with a table resolver taken from Database. The checks cover the field values in the
 * JSON, the status assigned on the way back, and the POPULATE_ONLY_PK option, which cuts a
 * reference down to its pk.
 */
package pl.torvitec.database.converters.impl.json;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.torvitec.database.Database;
import pl.torvitec.database.config.impl.SimpleCloudConfiguration;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.populators.impl.JsonPopulator;
import pl.torvitec.database.populators.impl.ObjectPopulator;
import pl.torvitec.database.schema.TableResolver;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A model with a reference and a list to JSON and back.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonObjectConverterTest {

    /**
     * A cloud configuration with the cloud off, so the database is local.
     */
    public static class JsonConfiguration extends SimpleCloudConfiguration {
        /**
         * Turning off the cloud lets the server URL and client id be null.
         */
        public JsonConfiguration(Context context) {
            super(context);
        }

        @Override
        public String getDatabaseName() {
            return "json";
        }

        @Override
        public Class<? extends Model>[] getModels() {
            return new Class[]{Item.class};
        }

        @Override
        public boolean enableCloud() {
            return false;
        }

        @Override
        public String getServerUrl() {
            return null;
        }

        @Override
        public String getClientId() {
            return null;
        }
    }

    @Test
    public void modelWithReferenceAndListGoesToJsonAndBack() throws Exception {
        TestConfiguration.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        JsonConfiguration configuration = new JsonConfiguration(context);
        LocalModelService<Item> items = new LocalModelService<>(Item.class, context, configuration);
        // saveAll stores the category and tags along with the item, so the converter finds every
        // reference with a pk.
        items.saveAll(Item.sample("lamp", "home", "red", "new"));
        // Pk 1 is the first row of the new item table, so this is the lamp that was just saved.
        Item lamp = items.get(1);

        JsonObjectConverter objectConverter = new JsonObjectConverter();
        JsonArrayConverter arrayConverter = new JsonArrayConverter();
        // Each converter holds the other: the object converter hands the tags list to the array
        // converter, which turns each element back into an object. Both setters must run before
        // any conversion.
        arrayConverter.setObjectConverter(objectConverter);
        objectConverter.setArrayConverter(arrayConverter);
        objectConverter.setSimpleJsonConverter(new SimpleJsonConverter(context, configuration));
        objectConverter.setTableResolver((TableResolver) Database.forContext(context, configuration).getInstance("tableResolver"));
        objectConverter.setObjectPopulator(new ObjectPopulator());
        objectConverter.setJsonPopulator(new JsonPopulator());
        objectConverter.setConfiguration(configuration);

        JSONObject json = objectConverter.convertTo(lamp);
        assertEquals("lamp", json.getString("title"));
        assertEquals("home", json.getJSONObject("category").getString("name"));
        // Index 1 is "new", so the tags keep the order in which sample received them.
        assertEquals("new", json.getJSONArray("tags").getJSONObject(1).getString("label"));
        assertEquals(1500000000000L, json.getLong("due"));
        // The model status is not written into the JSON.
        assertFalse(json.has("modelStatus"));

        // The JSON goes through its text form first, so the way back works only from what a
        // receiver would parse.
        Item back = (Item) objectConverter.convertFrom(Item.class, new JSONObject(json.toString()), null);
        assertEquals(lamp.getPk(), back.getPk());
        assertEquals(lamp.due, back.due);
        assertEquals(lamp.kind, back.kind);
        assertArrayEquals(lamp.data, back.data);
        assertEquals(lamp.getCreationTime(), back.getCreationTime());
        assertEquals("home", back.category.name);
        assertEquals("red", back.tags.get(0).label);
        // A model read from JSON gets the SYNCED status, not SAVED.
        assertEquals(Model.ModelStatus.SYNCED, back.getModelStatus());

        Map<String, Object> onlyPk = new HashMap<>();
        onlyPk.put(JsonObjectConverter.POPULATE_ONLY_PK, true);
        // With POPULATE_ONLY_PK set to true, each reference is written as its pk alone.
        JSONArray array = arrayConverter.convertTo(Item.class, Collections.<Model>singletonList(lamp), onlyPk);
        // The category becomes an object with only a pk, for example {"pk":1}.
        assertEquals("{\"pk\":" + lamp.category.getPk() + "}", array.getJSONObject(0).getJSONObject("category").toString());
        List<Model> list = arrayConverter.convertFrom(Item.class, array, null);
        // Converting back keeps the category's pk even though its other fields were never sent.
        assertEquals(lamp.category.getPk(), ((Item) list.get(0)).category.getPk());
    }
}
