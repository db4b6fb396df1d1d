/*
 * Exercises XMLImportService on the "imports" database of Item. It covers an insert with
 * categories and tags nested or referenced, an insert that cleans first, an update by pk, and the
 * inputs that are refused. Before each test, setUp clears the static caches and builds the import
 * service and the item store on one configuration. The xml helper wraps content in a root element;
 * the tests name that element after the database or after another one.
 */
package pl.torvitec.database.services.impl;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import pl.torvitec.database.exceptions.ImportException;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * XML import as insert, insert with clean and update.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLImportServiceTest {

    private Context context;
    private TestConfiguration configuration;
    private XMLImportService importService;
    private LocalModelService<Item> items;

    @Before
    public void setUp() throws Exception {
        TestConfiguration.newProcess();
        context = RuntimeEnvironment.getApplication();
        configuration = new TestConfiguration("imports", 1, Item.class);
        importService = XMLImportService.getInstance(context, configuration);
        items = new LocalModelService<>(Item.class, context, configuration);
    }

    /**
     * For example, xml("imports", "<item/>") gives the UTF-8 bytes of
     * "<imports><item/></imports>".
     */
    static InputStream xml(String root, String content) {
        return new ByteArrayInputStream(("<" + root + ">" + content + "</" + root + ">").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void insertsCleansAndUpdates() throws Exception {
        // The first item refers to category pk 5, and the second refers to it only by its unique
        // name "home". Kind, data and due are written as the enum name, comma-separated signed
        // bytes and epoch milliseconds. The test expects a count of 3 for these four elements.
        assertEquals(3, importService.insert(xml("imports", "<category pk=\"5\"><name>home</name></category>"
                + "<item pk=\"1\"><title>lamp</title><kind>BIG</kind><data>1,-2,3</data><due>1500000000000</due>"
                + "<category pk=\"5\"/><tags><Tag pk=\"1\"><label>red</label></Tag></tags></item>"
                + "<item><title>desk</title><category name=\"home\"/></item>")));
        // The pk given in the XML attribute is kept, so the lamp can be read back under 1.
        Item lamp = items.get(1);
        assertEquals(Item.Kind.BIG, lamp.kind);
        assertArrayEquals(new byte[]{1, -2, 3}, lamp.data);
        assertEquals(new Date(1500000000000L), lamp.due);
        assertEquals("red", lamp.tags.get(0).label);
        // The desk got pk 2, and its category was resolved from the name "home".
        assertEquals("home", items.get(2).category.name);

        // With true as the second argument, the old rows are removed first, so only the
        // re-imported lamp remains.
        importService.insert(xml("imports", "<item pk=\"1\"><title>lamp</title></item>"), true);
        assertEquals(1, items.get().size());

        // The update finds the row by pk 1 and changes only the given field, so the name read from
        // <title> stays "lamp".
        assertEquals(1, importService.update(xml("imports", "<item pk=\"1\"><amount>9</amount></item>")));
        assertEquals("lamp", items.get(1).name);
        assertEquals(Integer.valueOf(9), items.get(1).amount);
    }

    @Test
    public void refusesAnotherDatabaseAMissingNotNullValueAndAnUpdateWithoutPk() throws Exception {
        // An element the configuration does not know is skipped without an exception, and 0 rows
        // are counted.
        assertEquals(0, importService.insert(xml("imports", "<unknown pk=\"1\"><title>lamp</title></unknown>")));
        // Pairs of root name and content: a root other than the database name, and a second item
        // missing its required title.
        String[] faults = {"other", "<item pk=\"1\"><title>lamp</title></item>",
                "imports", "<item pk=\"1\"><title>lamp</title></item><item pk=\"2\"><amount>1</amount></item>"};
        // Steps by two, so that i points at the root and i + 1 at its content.
        for (int i = 0; i < faults.length; i += 2) {
            try {
                importService.insert(xml(faults[i], faults[i + 1]));
                fail(faults[i + 1]);
            } catch (ImportException expected) {
            }
        }
        try {
            importService.update(xml("imports", "<item><amount>9</amount></item>"));
            fail("an update needs the pk");
        } catch (ImportException expected) {
        }
        // Nothing from a refused import is kept, not even the valid item pk 1 that came before the
        // faulty one.
        assertTrue(items.get().isEmpty());
    }
}
