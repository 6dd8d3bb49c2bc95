/*
 * Checks what EventActivity shows from the event JSON in its "json" extra: text fields, the action
 * bar title, price grid cells, the buy and share intents, a hidden date row for a dateless event,
 * and an error alert for incomplete JSON. Tests use one of two open helpers. One builds the screen
 * from a raw string. The other registers and logs in a user, fetches the event list from the
 * server and passes one entry of it.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EventActivityTest extends ServerTestCase {

    /**
     * The intent carries only "json", so anything the screen shows has to come from that string.
     */
    private EventActivity open(String json) {
        return Robolectric.buildActivity(EventActivity.class, new Intent(app(), EventActivity.class).putExtra("json", json))
                .setup().get();
    }

    /**
     * Registers and logs in the given ID, takes the entry at the given index of the list's "data"
     * array and serializes it. An index past the end of the array throws JSONException.
     */
    private EventActivity open(String ci, int index) throws Exception {
        return open(api("eventos/geteventlist", new JSONObject().put("token", logIn(register(ci))))
                .getJSONArray("data").getJSONObject(index).toString());
    }

    /**
     * Casting to TextView fails with ClassCastException if the id names another kind of view, and
     * with NullPointerException if the id is absent under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEventAndBuysOrSharesThroughItsLink() throws Exception {
        EventActivity event = open("3000001", 0);
        View root = event.getWindow().getDecorView();
        assertEquals("Deportivo vs Atlético", text(root, R.id.txt_name));
        assertEquals("Deportivo vs Atlético", event.getSupportActionBar().getTitle());
        assertEquals("14/09/2025", text(root, R.id.txt_date));
        assertEquals("16:00", text(root, R.id.txt_hour));
        assertEquals("Estadio Central", text(root, R.id.txt_location));
        assertEquals("Fecha 12 del torneo Apertura en el estadio Manuel Ferreira.", text(root, R.id.txt_details));
        GridView prices = (GridView) event.findViewById(R.id.grid_prices);
        assertEquals(2, prices.getAdapter().getCount());
        // Calling the adapter's getView with a null convertView inflates the first price cell
        // directly. The check therefore does not depend on the grid having laid out its children.
        View cell = prices.getAdapter().getView(0, null, prices);
        assertEquals("Graderías", text(cell, R.id.txt_title));
        assertEquals("Gs. 40.000", text(cell, R.id.txt_caption));

        // Buy starts an ACTION_VIEW intent for the event's link. Share wraps a text intent in a
        // chooser, and the inner intent is read back through EXTRA_INTENT to check its "name -
        // link" text.
        event.findViewById(R.id.btn_buy).performClick();
        Intent buy = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://tickets.example.com/e/101", buy.getDataString());
        shadowOf(event).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(event).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Deportivo vs Atlético - https://tickets.example.com/e/101", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void datelessEventHidesTheDateRowAndBadJsonShowsAnError() throws Exception {
        EventActivity event = open("3000002", 1);
        assertEquals("Noche de Rock en Asunción", text(event.getWindow().getDecorView(), R.id.txt_name));
        // The date row is GONE rather than INVISIBLE, so it takes no space in the layout.
        assertEquals(View.GONE, event.findViewById(R.id.layout_dates).getVisibility());

        // The JSON holds only "eid". The screen still opens without throwing, and it shows the
        // generic error alert whose text is compared below.
        open("{\"eid\": 101}");
        assertEquals("Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.", takeAlert());
    }
}
