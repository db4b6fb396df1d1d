/*
 * Checks that DataLoader fills an ArrayAdapter in pages decided by the list's last visible
 * position. 120 items are saved, and ScrolledList reports whatever last position the test sets.
 * The first run stops idle with some but not all items. Setting the last visible row to 119 lets
 * loadLazy ask for more until all 120 are in and the loader finishes. The test expects
 * onStopLoading to be called twice.
 */
package pl.torvitec.database.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

import pl.torvitec.database.services.impl.LocalModelService;
import pl.torvitec.database.testing.Item;
import pl.torvitec.database.testing.TestConfiguration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DataLoader fills an ArrayAdapter page by page as the list scrolls.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

    /**
     * A list whose last visible row the test sets, as scrolling would.
     */
    static class ScrolledList extends ListView {
        /**
         * Volatile, so a value written by the test thread is seen by whatever thread calls
         * shouldLoadMore.
         */
        volatile int lastVisible;

        ScrolledList(Context context) {
            super(context);
        }

        @Override
        public int getLastVisiblePosition() {
            return lastVisible;
        }
    }

    @Test
    public void loadsTheNextPageWhenTheListScrollsToIt() throws Exception {
        TestConfiguration.newProcess();
        final Context context = RuntimeEnvironment.getApplication();
        final TestConfiguration configuration = new TestConfiguration("loader", 1, Item.class);
        final LocalModelService<Item> items = new LocalModelService<>(Item.class, context, configuration);
        for (int i = 0; i < 120; i++) {
            items.save(new Item("item " + i));
        }
        final ScrolledList list = new ScrolledList(context);
        final ArrayAdapter<Item> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        final int[] stops = new int[1];
        // getData iterates over all saved items, and shouldLoadMore asks loadLazy about the
        // scrolled list. onStopLoading counts calls in a one-element array, which the anonymous
        // class can change even though the variable is final.
        DataLoader<Void, Item> loader = new DataLoader<Void, Item>(adapter) {
            @Override
            protected Iterator<Item> getData(Void... params) {
                return items.fetch();
            }

            @Override
            protected boolean shouldLoadMore() {
                return loadLazy(list, configuration);
            }

            @Override
            protected void onStopLoading() {
                stops[0]++;
            }
        };
        loader.execute();
        waitFor(loader, DataLoader.LoaderStatus.IDLE);
        // While the last visible position is still 0, the first page must hold at least 50 items
        // but not all 120.
        assertTrue(adapter.getCount() + " loaded", adapter.getCount() >= 50 && adapter.getCount() < 120);

        // 119 is the last index among 120 items.
        list.lastVisible = 119;
        waitFor(loader, DataLoader.LoaderStatus.FINISHED);
        assertEquals(120, adapter.getCount());
        assertEquals("item 119", adapter.getItem(119).name);
        assertEquals(2, stops[0]);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps (about 5 s), idling the main looper each time so
     * that results posted there reach the adapter. Five more rounds then let late callbacks run.
     * It returns without failing if the status never appears, and the asserts that follow report
     * it.
     */
    private static void waitFor(DataLoader loader, DataLoader.LoaderStatus status) throws InterruptedException {
        for (int i = 0; i < 500 && loader.getStatus() != status; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
