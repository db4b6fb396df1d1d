/*
 * Checks the named-instance registry in two ways. First, Database.forContext wires a local
 * database whose instances are looked up by name. Second, a Context is built from an XML resource,
 * with one instance registered by hand. Node is the bean that the XML builds. The second test
 * reads the names again after rebuildInstances to show that the objects are built anew.
 */
package pl.torvitec.core;

import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import pl.torvitec.database.Database;
import pl.torvitec.database.misc.SQLiteConnection;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The registry builds named objects from an XML resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextTest {

    /**
     * Its final origin field can be set only through the one-argument constructor, which lets the
     * test tell constructor wiring from property wiring.
     */
    public static class Node {
        public final String origin;
        public Object label;
        public Node next;
        public List items;

        /**
         * The no-argument constructor leaves origin null.
         */
        public Node() {
            this(null);
        }

        public Node(String origin) {
            this.origin = origin;
        }

        public void setLabel(Object label) {
            this.label = label;
        }

        public void setNext(Node next) {
            this.next = next;
        }

        public void setItems(List items) {
            this.items = items;
        }
    }

    @Test
    public void localContextFileWiresTheDatabase() throws Exception {
        TestConfiguration.newProcess();
        TestConfiguration configuration = new TestConfiguration("registry", 1, Item.class);
        Database database = Database.forContext(RuntimeEnvironment.getApplication(), configuration);

        SQLiteConnection connection = (SQLiteConnection) database.getInstance("sqlConnection");
        assertSame(configuration, connection.getConfiguration());
        assertSame(database.getInstance("tableResolver"), connection.getTableResolver());
        // For a LOCAL database, universalModelService names the very object registered as
        // localUniversalModelService.
        assertSame(database.getInstance("localUniversalModelService"), database.getInstance("universalModelService"));
        assertEquals(Database.DatabaseType.LOCAL, database.getType());
        // A name that was never registered yields null instead of throwing.
        assertNull(database.getInstance("unknown"));
    }

    @Test
    public void buildsInstancesWithArgumentsAttributesListsParentsAndAliases() {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        // Every raw resource id opens registry.xml next to this class, so the id 1 passed to
        // useDependencies reads that file.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return ContextTest.class.getResourceAsStream("registry.xml");
            }
        };
        // title is registered after useDependencies, yet child.origin is Hello, so the XML's
        // reference to title resolves to this string.
        Context registry = Context.createNewInstance()
                .useDependencies(new ContextWrapper(RuntimeEnvironment.getApplication()) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                }, 1)
                .registerInstance("title", "Hello");

        Node child = (Node) registry.getInstance("node");
        // node and child return one object, and its next field points back to that object.
        assertSame(child, registry.getInstance("child"));
        assertEquals("Hello", child.origin);
        assertEquals("Hello", child.label);
        assertSame(child, child.next);
        // items holds the instances named first and base, in that order, and they are the same
        // objects those names return.
        assertEquals(Arrays.asList(registry.getInstance("first"), registry.getInstance("base")), child.items);
        assertSame(registry.getInstance("first"), child.items.get(0));

        // After rebuildInstances, title is registered again with a new value; the next lookups
        // build fresh objects from it, so child differs from the old one and node's origin is
        // Again.
        registry.rebuildInstances().registerInstance("title", "Again");
        assertNotSame(child, registry.getInstance("child"));
        assertEquals("Again", ((Node) registry.getInstance("node")).origin);
    }
}
