/*
 * Covers favorites end to end. An event is added through EventActivity's favorite menu item.
 * FavoritesActivity lists the server favorites with date and time, or with the date hidden, and
 * opens an event from the list. Deletion works through the row's delete button, which asks for
 * confirmation, or through the context menu, which starts deleting at once with a progress dialog.
 * Each test sets token, which the favorites and favorite helpers use to read and change server
 * state directly, without the UI.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoritesActivityTest extends ServerTestCase {

    private String token;

    /**
     * Counts favorites on the server, so a deletion can be checked apart from what the list shows.
     */
    private int favorites() throws Exception {
        return api("favoritos/GetUserFavorites", new JSONObject().put("token", token)).getJSONArray("data").length();
    }

    private void favorite(int eid) throws Exception {
        api("favoritos/SetUserFavorite", new JSONObject().put("token", token).put("eid", eid));
    }

    /**
     * The wait needs exactly count rows, so a list still showing an older count is not read.
     * populateItems then creates the row views.
     */
    private ListView openList(int count) throws Exception {
        ListView list = Robolectric.setupActivity(FavoritesActivity.class).getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void favoriteMenuItemAddsTheEventAndTheListOpensIt() throws Exception {
        token = logIn(register("3100001"));
        JSONObject event = api("eventos/geteventlist", new JSONObject().put("token", token)).getJSONArray("data").getJSONObject(0);
        EventActivity screen = Robolectric.buildActivity(EventActivity.class,
                new Intent(app(), EventActivity.class).putExtra("json", event.toString())).setup().get();
        shadowOf(screen).clickMenuItem(R.id.favorite);
        assertEquals("Evento agregado a favoritos.", takeAlert());
        // The second favorite is added through the API rather than the menu. Its row is the one
        // that shows the hidden date below.
        favorite(102);

        ListView list = openList(2);
        View row = list.getChildAt(0);
        assertEquals("Deportivo vs Atlético", text(row, R.id.txt_name));
        assertEquals("14/09/2025", text(row, R.id.txt_date));
        assertEquals("16:00", text(row, R.id.txt_time));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.txt_date).getVisibility());
        list.performItemClick(row, 0, 0);
        // The list's context is the FavoritesActivity, whose shadow records the started intent.
        // The extra must equal the JSON string taken from the event list.
        Intent open = shadowOf((FavoritesActivity) list.getContext()).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(event.toString(), open.getStringExtra("json"));
    }

    @Test
    public void deleteButtonAsksFirstButTheContextMenuDoesNot() throws Exception {
        token = logIn(register("3100002"));
        favorite(101);
        favorite(102);
        ListView list = openList(2);
        list.getChildAt(0).findViewById(R.id.btndelete).performClick();
        // Cancelling the confirmation must not start a deletion, so the latest dialog must not be
        // a ProgressDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(!(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        list.getChildAt(0).findViewById(R.id.btndelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Estas seguro que deseas eliminar este evento de tus favoritos?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the adapter shrinks to one row and the server count drops to one.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Noche de Rock en Asunción", text(list.getChildAt(0), R.id.txt_name));
        assertEquals(1, favorites());

        // Clearing the recorded dialogs means the ProgressDialog check below cannot match a dialog
        // left over from the button path.
        ShadowAlertDialog.reset();
        // onContextItemSelected needs AdapterContextMenuInfo for the row, so getMenuInfo is
        // overridden to return one for position 0.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
        ((FavoritesActivity) list.getContext()).onContextItemSelected(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // No confirmation appears: the latest dialog is already the progress dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, favorites());
    }
}
