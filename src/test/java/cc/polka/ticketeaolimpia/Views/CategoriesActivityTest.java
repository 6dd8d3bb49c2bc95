/*
 * Drives CategoriesActivity under Robolectric for a logged-in user, with an intent carrying the
 * category id, icon and caption. It checks that the caption becomes the action bar title and that
 * the screen lists two events. Tapping the second row must start EventActivity, passing that row's
 * event as a JSON string in the "json" extra.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoriesActivityTest extends ServerTestCase {

    @Test
    public void listsTheCategorysEventsAndOpensTheTappedOne() throws Exception {
        logIn(register("3200001"));
        Intent intent = new Intent(app(), CategoriesActivity.class).putExtra("catid", 1)
                .putExtra("icon", R.drawable.menu_ico_ayuda).putExtra("caption", "Fútbol");
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        assertEquals("Fútbol", screen.getSupportActionBar().getTitle());
        // The adapter is only set once the screen has its events, so the wait condition is a
        // non-null adapter. After that, populateItems creates the row views so that getChildAt can
        // return them.
        waitFor(() -> screen.getListAdapter() != null);
        ListView list = screen.getListView();
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("Deportivo vs Unión (socios)", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());

        // This clicks position 1 with id 1, the second row. The eid and desc_short read back from
        // the extra confirm that this row's event was passed, not the first row's.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        JSONObject event = new JSONObject(opened.getStringExtra("json"));
        assertEquals(201, event.getInt("eid"));
        assertEquals("Canje de entradas para socios", event.getString("desc_short"));
    }
}
