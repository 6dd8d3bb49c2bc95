/*
 * Checks the redeemed-codes screen against the test server. Each test registers and logs in a
 * user, then redeems an event for one member. The first test seeds a cached list in shared
 * preferences, expects the activity's create step to show only the unexpired cached entry and
 * write the cache back without the expired one, and expects start/resume to replace the list with
 * the server's. Tapping a row must then start EventRedeemCodeActivity. The second test checks that
 * the reload menu item fetches again. The token field is set by logIn and must be set before
 * redeem runs.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import polka.database.PLKSharedPreferences;

public class RedeemedListActivityTest extends ServerTestCase {

    private String token;

    /**
     * Fetches the user's PIN first because the redeem call sends it as redeem_pin, then redeems
     * event eid for the single member id given.
     */
    private void redeem(int eid, int member) throws Exception {
        String pin = api("usuarios/GetMyPIN", new JSONObject().put("token", token)).getString("pin");
        api("canjes/RedeemCodeForUser", new JSONObject().put("token", token).put("eid", eid).put("redeem_pin", pin)
                .put("redeem_options", 1).put("redeem_members", new JSONArray().put(member)));
    }

    private static JSONObject cached(String title, String expiration) throws Exception {
        return new JSONObject().put("title", title).put("expiration", expiration);
    }

    private static String title(ListAdapter adapter, int position) throws Exception {
        return ((JSONObject) adapter.getItem(position)).getString("title");
    }

    @Test
    public void showsUnexpiredCachedCodesThenTheServersAndOpensOne() throws Exception {
        token = logIn(register("2345678"));
        redeem(202, 21);
        // The cache is a JSON array string under "redeemed": one entry expired in 2000 and one
        // that expires in 2099.
        PLKSharedPreferences.setValue(app(), "redeemed", new JSONArray()
                .put(cached("Vencido", "2000/01/01 00:00")).put(cached("Vigente", "2099/12/31 23:59")).toString());

        // Only create runs here, so the list can come only from the cache, before any server
        // answer.
        ActivityController<RedeemedListActivity> controller = Robolectric.buildActivity(RedeemedListActivity.class).create();
        RedeemedListActivity screen = controller.get();
        assertEquals(1, screen.getListAdapter().getCount());
        assertEquals("Vigente", title(screen.getListAdapter(), 0));
        // The expired entry is also gone from the stored cache: two entries go in, and one is
        // left.
        JSONArray cache = new JSONArray(PLKSharedPreferences.getValue(app(), "redeemed"));
        assertEquals(1, cache.length());
        assertEquals("Vigente", cache.getJSONObject(0).getString("title"));

        // Starting and resuming brings the server's list; waitFor polls until row 0 carries the
        // server's title.
        controller.start().resume().visible();
        waitFor(() -> title(screen.getListAdapter(), 0).equals("Final de Liga de Básquet"));
        assertEquals(1, screen.getListAdapter().getCount());
        // The stored cache is rewritten with the server's entry, whose eid is the 202 redeemed
        // above.
        assertEquals(202, new JSONArray(PLKSharedPreferences.getValue(app(), "redeemed")).getJSONObject(0).getInt("eid"));
        ListView list = screen.getListView();
        // Creates the ListView's child rows, so row 0 can be read and clicked.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Final de Liga de Básquet", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent codes = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventRedeemCodeActivity.class.getName(), codes.getComponent().getClassName());
        // The data extra is the clicked entry as a JSON string; its first ticket names the member
        // redeemed for.
        JSONObject data = new JSONObject(codes.getStringExtra("data"));
        assertEquals("Ana Ortiz", data.getJSONArray("tickets").getJSONObject(0).getString("member"));
    }

    @Test
    public void reloadAsksTheServerAgain() throws Exception {
        token = logIn(register("1234567"));
        redeem(202, 11);
        RedeemedListActivity screen = Robolectric.setupActivity(RedeemedListActivity.class);
        // setupActivity runs the whole lifecycle, and the adapter can still be null until the
        // first answer arrives.
        waitFor(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 1);
        // The second event is redeemed only after the first load, so it can appear only through
        // the reload.
        redeem(201, 12);
        shadowOf(screen).clickMenuItem(R.id.reload);
        waitFor(() -> screen.getListAdapter().getCount() == 2);
        assertEquals("Deportivo vs Unión (socios)", title(screen.getListAdapter(), 1));
    }
}
