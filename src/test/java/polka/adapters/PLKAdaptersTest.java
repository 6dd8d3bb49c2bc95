/*
 * Runs the same check on PLKListViewAdapter and PLKGridViewAdapter through a factory. Each adapter
 * must use the passed list as its own backing store: add and remove change that list, and items
 * added straight to the list count at once. getView must call the listener's create callback only
 * when it has no convertView to reuse, and the bind callback every time. Both callbacks are
 * recorded in calls.
 */
package polka.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PLKAdaptersTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final int row = android.R.layout.simple_list_item_1;
    private final List<String> calls = new ArrayList<String>();

    /**
     * One recorder serves both listener interfaces and logs "create" or "bind" with the item.
     */
    private class Recorder implements PLKListViewAdapter.Listener, PLKGridViewAdapter.Listener {
        @Override
        public void onAdapterCreateView(int position, View view, Object object) {
            calls.add("create " + object);
        }

        @Override
        public void onAdapterCreatedView(int position, View view, Object object) {
            calls.add("bind " + object);
        }
    }

    private void check(Function<ArrayList<Object>, ArrayAdapter<Object>> make) {
        ArrayList<Object> items = new ArrayList<Object>(List.of("a"));
        ArrayAdapter<Object> adapter = make.apply(items);
        adapter.add("b");
        adapter.add("b");
        // remove drops only one match, so two adds of "b" and one remove leave [a, b] in the
        // caller's list.
        adapter.remove("b");
        assertEquals(List.of("a", "b"), items);
        // Added without going through the adapter, yet the count becomes 3, because the adapter
        // reads this same list.
        items.add("c");
        assertEquals(3, adapter.getCount());
        assertEquals("c", adapter.getItem(2));

        calls.clear();
        FrameLayout parent = new FrameLayout(app);
        // No convertView, so the row is inflated: "create a" then "bind a".
        View view = adapter.getView(0, null, parent);
        // Passing the view back must return it unchanged and only bind "c".
        assertSame(view, adapter.getView(2, view, parent));
        assertEquals(List.of("create a", "bind a", "bind c"), calls);
    }

    @Test
    public void adaptersShowTheirOwnSharedListAndInflateOnlyWithoutAConvertView() {
        check(items -> new PLKListViewAdapter(app, row, items, new Recorder()));
        check(items -> new PLKGridViewAdapter(app, row, items, new Recorder()));
    }
}
