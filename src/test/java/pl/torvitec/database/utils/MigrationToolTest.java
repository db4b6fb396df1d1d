/*
 * Migrates two "name:amount" strings into saved Items through a MigrationTool callback. It then
 * reads them back with "pk" passed to get and checks that the names come in input order and that
 * the second amount was kept.
 */
package pl.torvitec.database.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertEquals;

/**
 * A list migrated into saved models.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationToolTest {

    @Test
    public void migratesEachItemIntoASavedModel() throws Exception {
        TestConfiguration.newProcess();
        TestConfiguration configuration = new TestConfiguration("migration", 1, Item.class);
        new MigrationTool(RuntimeEnvironment.getApplication(), configuration).migrate(Arrays.asList("lamp:2", "desk:5"),
                new MigrationTool.Method<String, Item>() {
                    @Override
                    public Item migrate(String line) {
                        // "desk:5" splits into the name "desk" and the amount 5. A line without
                        // ':' would throw at index 1 below.
                        Item item = new Item(line.split(":")[0]);
                        item.amount = Integer.valueOf(line.split(":")[1]);
                        return item;
                    }
                });

        List<Item> items = new LocalModelService<>(Item.class, RuntimeEnvironment.getApplication(), configuration)
                .get(null, null, null, "pk", null);
        // The asserts rely on the lamp, which was migrated first, coming back first.
        assertEquals(Arrays.asList("lamp", "desk"), Arrays.asList(items.get(0).name, items.get(1).name));
        assertEquals(Integer.valueOf(5), items.get(1).amount);
    }
}
