/*
 * Tests local models through LocalModelService and its universal and default wrappers. Each test
 * starts with TestConfiguration.newProcess and a new "models" database for Item. The tests cover:
 * saving with references and lists, loading at different depths, versions and queries; primitive
 * short and byte fields and an enum with a display toString; equality by row; closing the cursor
 * when fetch ends; cascading on remove; refusing the main thread; and NOT NULL and configuration
 * errors. Models with their own tables use separate database names.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import pl.torvitec.core.exceptions.TorvitecContextException;
import pl.torvitec.database.Database;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.universal.UniversalModelService;
import pl.torvitec.database.services.universal.impl.DefaultUniversalModelService;
import pl.torvitec.database.services.universal.impl.LocalUniversalModelService;
import pl.torvitec.database.testing.Category;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TagModel;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Local models through LocalModelService, LocalUniversalModelService, DefaultModelService and
 * DefaultUniversalModelService.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalModelServiceTest {

    /**
     * Holds short and byte values as primitives and boxed, to check values beyond the byte range
     * and negative values.
     */
    public static class Reading extends Model {
        public short small;
        public Short smallObject;
        public byte tiny;
        public Byte tinyObject;
    }

    /**
     * toString gives a display form: LARGE becomes "L" + "arge" = "Large". Reading back must still
     * find the constant.
     */
    public static class Shirt extends Model {
        public enum Size {
            SMALL, LARGE;

            @Override
            public String toString() {
                return name().charAt(0) + name().substring(1).toLowerCase();
            }
        }

        public Size size;
    }

    private Context context;
    private TestConfiguration configuration;
    private LocalModelService<Item> items;

    @Before
    public void setUp() throws Exception {
        TestConfiguration.newProcess();
        context = RuntimeEnvironment.getApplication();
        configuration = new TestConfiguration("models", 1, Item.class);
        items = new LocalModelService<>(Item.class, context, configuration);
    }

    @Test
    public void savesAndReadsModelsWithReferencesAndLists() throws Exception {
        Item lamp = Item.sample("lamp", "home", "red", "new");
        try {
            // save alone refuses an Item whose category and tags are not yet stored.
            items.save(lamp);
            fail("a reference that is not saved must be refused");
        } catch (InvalidConfigurationException expected) {
        }
        // saveAll stores the references first, then the item, and returns the item's pk.
        Long pk = items.saveAll(lamp);
        items.saveAll(Item.sample("desk", "office"));

        Item read = items.get(pk);
        assertEquals("lamp", read.name);
        assertEquals(Integer.valueOf(3), read.amount);
        assertEquals(2.5, read.price, 0);
        assertTrue(read.done);
        assertEquals(Item.Kind.BIG, read.kind);
        assertArrayEquals(new byte[]{1, -2, 3}, read.data);
        assertEquals(new Date(1500000000000L), read.due);
        assertNull(read.note);
        // The first save gives version 1 and the status SAVED.
        assertEquals(Long.valueOf(1), read.getVersion());
        assertEquals(Model.ModelStatus.SAVED, read.getModelStatus());
        assertNotNull(read.getCreationTime());
        assertEquals("home", read.category.name);
        assertEquals(Arrays.asList("red", "new"), Arrays.asList(read.tags.get(0).label, read.tags.get(1).label));

        // Depth 0 loads no references, so the item is incomplete and category is null. Depth 1
        // loads the category, but the category itself is incomplete.
        Item shallow = items.get(pk, 0);
        assertFalse(shallow.isComplete());
        assertNull(shallow.category);
        Item oneLevel = items.get(pk, 1);
        assertFalse(oneLevel.category.isComplete());

        read.name = "lamp 2";
        // Only "new" is kept, so saving must remove "red" from the join table.
        read.tags = Collections.singletonList(read.tags.get(1));
        items.save(read);
        // The second save raises the version to 2.
        assertEquals(Long.valueOf(2), items.get(pk).getVersion());
        assertEquals(1, items.get(pk).tags.size());

        // Only the "lamp 2" row matches the LIKE pattern; the results are ordered by title with a
        // limit of 10.
        assertEquals(1, items.get(null, "title LIKE ?", new String[]{"lamp%"}, "title", 10L).size());
        // Raw SQL with a bound argument finds the desk row.
        assertEquals(1, items.get("SELECT * FROM item WHERE title = ?", new String[]{"desk"}).size());
        assertEquals(2, items.get().size());
        int fetched = 0;
        // Counts rows through the iterator; next is called in the update clause of the loop.
        for (Iterator<Item> iterator = items.fetch(); iterator.hasNext(); iterator.next()) {
            fetched++;
        }
        assertEquals(2, fetched);
        // Looking up by the category returns the set of items that refer to it.
        assertEquals(Collections.singleton(read), items.get(read.category));
    }

    @Test
    public void shortAndByteFieldsReadBackWhatWasSaved() throws Exception {
        LocalModelService<Reading> readings = new LocalModelService<>(Reading.class, context, new TestConfiguration("readings", 1, Reading.class));
        Reading reading = new Reading();
        reading.small = -300;
        reading.smallObject = 12000;
        reading.tiny = -5;
        reading.tinyObject = 100;

        // -300 and 12000 need more than a byte, and -5 checks the sign, so a narrowing on save or
        // read would change these values.
        Reading read = readings.get(readings.save(reading));
        assertEquals(-300, read.small);
        assertEquals(Short.valueOf((short) 12000), read.smallObject);
        assertEquals(-5, read.tiny);
        assertEquals(Byte.valueOf((byte) 100), read.tinyObject);
    }

    @Test
    public void anEnumWithADisplayToStringReadsBack() throws Exception {
        LocalModelService<Shirt> shirts = new LocalModelService<>(Shirt.class, context, new TestConfiguration("shirts", 1, Shirt.class));
        Shirt shirt = new Shirt();
        shirt.size = Shirt.Size.LARGE;
        assertEquals(Shirt.Size.LARGE, shirts.get(shirts.save(shirt)).size);
    }

    @Test
    public void twoInstancesOfOneRowAreOneEntryInAHashSet() throws Exception {
        Long pk = items.save(new Item("lamp"));
        // Two separate reads of one row are equal and have the same hash code.
        assertEquals(1, new HashSet<>(Arrays.asList(items.get(pk), items.get(pk))).size());
    }

    @Test
    public void fetchClosesItsCursorWhenHasNextEndsTheLoop() throws Exception {
        items.save(new Item("lamp"));
        Iterator<Item> iterator = items.fetch();
        while (iterator.hasNext()) {
            iterator.next();
        }
        // Reads the iterator's private cursor field by reflection, so the field name "cursor" must
        // stay the same.
        Field cursor = iterator.getClass().getDeclaredField("cursor");
        cursor.setAccessible(true);
        assertTrue(((Cursor) cursor.get(iterator)).isClosed());
    }

    @Test
    public void aListClearedToEmptyIsSavedEmpty() throws Exception {
        Long pk = items.saveAll(Item.sample("lamp", "home", "red"));
        Item read = items.get(pk);
        // An empty list must replace the saved tags, not be skipped.
        read.tags.clear();
        items.save(read);
        assertTrue(items.get(pk).tags.isEmpty());
    }

    @Test
    public void removeCascadesToCompositionsOnlyAndRemoveAllToEveryReference() throws Exception {
        LocalModelService<TagModel> tags = new LocalModelService<>(TagModel.class, context, configuration);
        LocalModelService<Category> categories = new LocalModelService<>(Category.class, context, configuration);
        Item lamp = Item.sample("lamp", "home", "red");
        items.saveAll(lamp);
        // remove deletes the tags, which are a composition, but leaves the category.
        items.remove(lamp);
        assertNull(items.get(lamp.getPk()));
        assertTrue(tags.get().isEmpty());
        assertEquals(1, categories.get().size());

        Item desk = Item.sample("desk", "office", "oak");
        items.saveAll(desk);
        // removeAll also deletes the "office" category, so only "home" remains.
        items.removeAll(desk);
        assertEquals(1, categories.get().size());
        assertEquals("home", categories.get().get(0).name);

        items.saveAll(Item.sample("chair", "garden"));
        // cleanData leaves no items.
        items.cleanData();
        assertTrue(items.get().isEmpty());
    }

    @Test
    public void defaultServicesDelegateToTheLocalOnesOffTheMainThread() throws Exception {
        final DefaultModelService<Item> models = new DefaultModelService<>(Item.class, context, configuration);
        final UniversalModelService universal = new DefaultUniversalModelService(context, configuration);
        // This configuration makes the default service delegate to the local one.
        assertTrue(models.getCurrentService() instanceof LocalModelService);
        assertSame(LocalUniversalModelService.getInstance(context, configuration), Database.forContext(context, configuration).getModelService());
        try {
            // A save on the test thread is refused with InvalidConfigurationException.
            models.save(new Item("on main thread"));
            fail("the main thread must be refused");
        } catch (InvalidConfigurationException expected) {
        }

        Item read = Executors.newSingleThreadExecutor().submit(new Callable<Item>() {
            @Override
            public Item call() throws Exception {
                Item lamp = Item.sample("lamp", "home", "red");
                universal.saveAll(lamp);
                // Saves desk through the universal service, reloads it and removes it through the
                // default service, so only the lamp remains.
                models.remove(models.get(universal.save(new Item("desk"))));
                return (Item) universal.get(Item.class, lamp.getPk());
            }
        }).get();
        assertEquals("red", read.tags.get(0).label);
        // Only the lamp is left after the desk was removed.
        assertEquals(1, items.get(0, null).size());
    }

    @Test
    public void refusesAMissingNotNullValueAndAConfigurationWithoutName() throws Exception {
        try {
            // A null title is refused because title is NOT NULL.
            items.save(new Item(null));
            fail("title is NOT NULL");
        } catch (InvalidConfigurationException expected) {
        }
        try {
            new LocalModelService<>(Item.class, context, new TestConfiguration(null, 1, Item.class));
            fail("a database needs a name");
        } catch (TorvitecContextException e) {
            // A database without a name fails with InvalidConfigurationException, wrapped twice
            // inside TorvitecContextException.
            assertTrue(e.getCause().getCause() instanceof InvalidConfigurationException);
        }
    }
}
