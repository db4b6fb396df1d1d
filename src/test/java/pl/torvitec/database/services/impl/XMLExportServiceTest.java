/*
 * Checks that an XML export survives a round trip. Two sample items with categories and tags are
 * saved, then exported after the connection is closed and the static caches are cleared. The
 * database file is then deleted, the export is imported into the empty database, and everything is
 * exported again. The two exports must match character for character. exportInNewProcess is used
 * for both exports, so each one starts from the same fresh state.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A database exported in a new process and imported into an empty one gives the same rows.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLExportServiceTest {

    @Test
    public void exportImportedIntoAnEmptyDatabaseGivesTheSameRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the static caches before the configuration is built, so tables and instances left
        // by earlier tests in the same JVM are not reused.
        TestConfiguration.newProcess();
        TestConfiguration configuration = new TestConfiguration("exports", 1, Item.class);
        LocalModelService<Item> items = new LocalModelService<>(Item.class, context, configuration);
        items.saveAll(Item.sample("lamp", "home", "red", "new"));
        items.saveAll(Item.sample("desk", "office"));

        String exported = exportInNewProcess(context, configuration);
        // The export is the failure message, so a failing check prints all of it. The check proves
        // that tag labels and the second item's category are both written.
        assertTrue(exported, exported.contains("<label>new</label>") && exported.contains("<name>office</name>"));

        TestConfiguration.newProcess();
        // With the file gone, the import alone decides which rows the second export sees.
        context.deleteDatabase("exports.db");
        XMLImportService.getInstance(context, configuration).insert(new ByteArrayInputStream(exported.getBytes("UTF-8")));
        // Comparing whole strings means any difference in rows, values or order fails the test.
        assertEquals(exported, exportInNewProcess(context, configuration));
    }

    private static String exportInNewProcess(Context context, TestConfiguration configuration) throws Exception {
        // Closing before clearing the caches makes the export open the database anew, as a
        // restarted process would.
        SQLiteConnection.getInstance(context, configuration).close();
        TestConfiguration.newProcess();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        XMLExportService.getInstance(context, configuration).export(output);
        // Decoded as UTF-8, the same charset the import later uses to encode it.
        return output.toString("UTF-8");
    }
}
