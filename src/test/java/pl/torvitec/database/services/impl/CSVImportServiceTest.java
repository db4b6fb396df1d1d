/*
 * Imports Category and Item rows from CSV text in memory, then updates one Item by pk. The
 * universal importer loads categories first, so the item import can find a category through the
 * header category(name). The item import checks trimming, quoting, defaults and the skipping of
 * short rows. The update checks that a pk column is required.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.services.universal.impl.CSVUniversalImportService;
import pl.torvitec.database.testing.Category;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * CSV import through CSVImportService and CSVUniversalImportService.
 */
@RunWith(RobolectricTestRunner.class)
public class CSVImportServiceTest {

    /**
     * Turns the text into UTF-8 bytes, the encoding the importers read.
     */
    private static InputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void importsRowsWithAReferenceByHeaderPatternAndUpdatesByPk() throws Exception {
        TestConfiguration.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        TestConfiguration configuration = new TestConfiguration("csv", 1, Item.class);
        // The header "name" fills the Category field; the two rows give two categories.
        assertEquals(2, CSVUniversalImportService.getInstance(context, configuration).insert(csv("name\nhome\noffice\n"), Category.class));

        CSVImportService<Item> importService = new CSVImportService<>(Item.class, context, configuration);
        // Shows what the item importer accepts. category(name) looks up a saved Category by name.
        // The quoted "1,-2" counts as one field and becomes the bytes 1 and -2. " desk " is
        // trimmed. An empty amount takes the default of 3. The one-field row "short" is not
        // imported, so the count is 2.
        assertEquals(2, importService.insert(csv("title,amount,category(name),data\nlamp,4,home,\"1,-2\"\n desk ,,office,\nshort\n")));
        // Sorting by pk puts the rows in import order.
        List<Item> items = new LocalModelService<>(Item.class, context, configuration).get(null, null, null, "pk", null);
        assertEquals("lamp", items.get(0).name);
        assertEquals(Integer.valueOf(4), items.get(0).amount);
        assertEquals("home", items.get(0).category.name);
        assertArrayEquals(new byte[]{1, -2}, items.get(0).data);
        assertEquals("desk", items.get(1).name);
        assertEquals(Integer.valueOf(3), items.get(1).amount);
        assertEquals("office", items.get(1).category.name);

        // Only the amount column is given, so the row is found by its pk and only amount changes.
        assertEquals(1, importService.update(csv("pk,amount\n" + items.get(1).getPk() + ",7\n")));
        assertEquals(Integer.valueOf(7), new LocalModelService<>(Item.class, context, configuration).get(items.get(1).getPk()).amount);
        try {
            // Without a pk column the update throws ImportException, and the test fails if it does
            // not.
            importService.update(csv("title,amount\nlamp,5\n"));
            fail("an update needs the pk column");
        } catch (ImportException expected) {
        }
    }
}
