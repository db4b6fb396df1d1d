package pl.torvitec.database.schema;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import pl.torvitec.database.Database;
import pl.torvitec.database.annotations.Default;
import pl.torvitec.database.annotations.Name;
import pl.torvitec.database.converters.impl.DateConverter;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.testing.Category;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Tables from annotated models, and a new column at a higher database version.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTableHelperTest {

    /**
     * NoteV1 and NoteV2 share the table name "note", so NoteV2 is the same table one version later
     * with an extra stars column whose default is 7.
     */
    @Name("note")
    public static class NoteV1 extends Model {
        public String text;
    }

    @Name("note")
    public static class NoteV2 extends Model {
        public String text;
        @Default("7")
        public Integer stars;
    }

    /**
     * Exists only at version 2 of the "badges" database, so its table is created during the
     * upgrade.
     */
    @Name("badge")
    public static class Badge extends Model {
        @Default("1")
        public Integer level;
        public String title;
    }

    /**
     * A reference to its own class, which the resolver refuses.
     */
    @Name("node")
    public static class Node extends Model {
        public Node parent;
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestConfiguration.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tablesFollowTheAnnotations() {
        TestConfiguration configuration = new TestConfiguration("schema", 1, Item.class);
        SQLiteDatabase db = SQLiteConnection.getInstance(context, configuration).getWritableDatabase();
        TableResolver resolver = (TableResolver) Database.forContext(context, configuration).getInstance("tableResolver");

        Table item = resolver.getTable(Item.class);
        assertEquals("item", item.getName());
        Map<String, Column> columns = new HashMap<>();
        for (Column column : item.getColumns()) {
            columns.put(column.getName(), column);
        }
        // The pk column is both the primary key and auto-increment (the method is named
        // isAutoInclement).
        assertTrue(columns.get("pk").isPk() && columns.get("pk").isAutoInclement());
        assertTrue(columns.get("title").isNotNull());
        assertEquals("3", columns.get("amount").getDefaultValue());
        // The note field gets no column.
        assertFalse(columns.containsKey("note"));
        assertEquals(DateConverter.class, columns.get("due").getConverter());
        assertTrue(columns.get("category").isReference());
        assertTrue(columns.get("tags").isCollection() && columns.get("tags").isComposition());
        assertTrue(resolver.getTable(Category.class).getColumns().get(0).isUnique());

        // Item's own fields come first in declared order, followed by the Model columns from pk to
        // modificationTime.
        assertEquals("title,amount,price,done,kind,data,due,category,pk,version,cloudPk,modelStatus,creationTime,"
                + "modificationTime", columnNames(db, "item"));
        // The tags list is stored in a join table named after the table and the field, whose
        // columns point to each side by pk.
        assertEquals("item_pk,Tag_pk", columnNames(db, "item_tags"));
        assertEquals("label,pk,version,cloudPk,modelStatus,creationTime,modificationTime", columnNames(db, "Tag"));
    }

    @Test
    public void higherVersionAddsTheNewColumn() throws Exception {
        NoteV1 old = new NoteV1();
        old.text = "kept";
        new LocalModelService<>(NoteV1.class, context, new TestConfiguration("notes", 1, NoteV1.class)).save(old);
        // Closing the connection forces the next getInstance to open the database again and go
        // through the version-2 upgrade.
        SQLiteConnection.getInstance(context, new TestConfiguration("notes", 1, NoteV1.class)).close();

        TestConfiguration.newProcess();
        LocalModelService<NoteV2> service = new LocalModelService<>(NoteV2.class, context, new TestConfiguration("notes", 2, NoteV2.class));
        NoteV2 note = service.get(old.getPk());

        assertEquals("kept", note.text);
        // The row saved before the upgrade receives the new column's default of 7.
        assertEquals(Integer.valueOf(7), note.stars);
        note.stars = 5;
        service.save(note);
        // The new column can be written as well as read: 5 replaces 7.
        assertEquals(Integer.valueOf(5), service.get(old.getPk()).stars);
    }

    @Test
    public void aModelNewAtAHigherVersionKeepsItsDefaults() throws Exception {
        new LocalModelService<>(NoteV1.class, context, new TestConfiguration("badges", 1, NoteV1.class)).save(new NoteV1());
        SQLiteConnection.getInstance(context, new TestConfiguration("badges", 1, NoteV1.class)).close();

        TestConfiguration.newProcess();
        // Version 2 lists both models, so Badge is created while the existing note table is kept.
        LocalModelService<Badge> service = new LocalModelService<>(Badge.class, context, new TestConfiguration("badges", 2, NoteV1.class, Badge.class));
        Badge badge = new Badge();
        badge.title = "first";

        // level was never set, yet it reads back as 1, its column default.
        assertEquals(Integer.valueOf(1), service.get(service.save(badge)).level);
    }

    @Test
    public void higherVersionRecreatesTheTablesTheConfigurationNames() throws Exception {
        new LocalModelService<>(NoteV1.class, context, new TestConfiguration("recreated", 1, NoteV1.class)).save(new NoteV1());
        SQLiteConnection.getInstance(context, new TestConfiguration("recreated", 1, NoteV1.class)).close();

        TestConfiguration.newProcess();
        final int[] recreatedFrom = new int[1];
        // needRecreateStructure returns true for every model, so the upgrade drops and rebuilds
        // the tables; onPostRecreate records the old version it was given.
        TestConfiguration configuration = new TestConfiguration("recreated", 2, NoteV2.class) {
            @Override
            public boolean needRecreateStructure(Context context, Class<? extends Model> mClass, int modelVersion) {
                return true;
            }

            @Override
            public void onPostRecreate(Context context, int oldVersion) {
                recreatedFrom[0] = oldVersion;
            }
        };
        LocalModelService<NoteV2> service = new LocalModelService<>(NoteV2.class, context, configuration);
        service.save(new NoteV2());

        assertEquals(1, recreatedFrom[0]);
        // Only the row saved after the upgrade remains, so the version-1 row was lost when the
        // tables were recreated.
        assertEquals(1, service.get().size());
    }

    @Test
    public void aThreadInItsOwnTransactionGetsTheWritableDatabase() throws Exception {
        SQLiteConnection connection = SQLiteConnection.getInstance(context, new TestConfiguration("writer", 1, Item.class));
        assertSame(connection.getWritableDatabase(), inItsOwnTransaction(connection, true));
    }

    @Test
    public void aThreadInItsOwnTransactionGetsTheReadableDatabase() throws Exception {
        SQLiteConnection connection = SQLiteConnection.getInstance(context, new TestConfiguration("reader", 1, Item.class));
        // Even a readable request, made inside the thread's own transaction, returns the writable
        // database.
        assertSame(connection.getWritableDatabase(), inItsOwnTransaction(connection, false));
    }

    @Test(expected = InvalidConfigurationException.class)
    public void aModelReferencingItsOwnClassIsRefusedLikeACrossReference() {
        TestConfiguration configuration = new TestConfiguration("nodes", 1, Node.class);
        ((TableResolver) Database.forContext(context, configuration).getInstance("tableResolver")).getTable(Node.class);
    }

    /**
     * Asks for the database again inside a transaction, on a daemon thread: the wait loop ignores
     * interrupts, so a test timeout could not end it.
     */
    private static SQLiteDatabase inItsOwnTransaction(final SQLiteConnection connection, final boolean writable) throws Exception {
        // The task opens a transaction, asks for the database again, and ends the transaction in
        // finally without marking it successful, so nothing is committed.
        FutureTask<SQLiteDatabase> task = new FutureTask<>(new Callable<SQLiteDatabase>() {
            @Override
            public SQLiteDatabase call() {
                SQLiteDatabase db = connection.getWritableDatabase();
                db.beginTransaction();
                try {
                    return writable ? connection.getWritableDatabase() : connection.getReadableDatabase();
                } finally {
                    db.endTransaction();
                }
            }
        });
        Thread thread = new Thread(task);
        // A daemon thread that stays stuck in the wait loop does not keep the JVM alive once the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        // If there is no answer within 10 seconds, the test fails with a TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }

    private static String columnNames(SQLiteDatabase db, String table) {
        StringBuilder names = new StringBuilder();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            // A comma goes in front of every name except the first.
            names.append(names.length() > 0 ? "," : "").append(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return names.toString();
    }
}
