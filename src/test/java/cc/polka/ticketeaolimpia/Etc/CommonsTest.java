/*
 * Unit tests for Commons, run under Robolectric with the real application context and its
 * SharedPreferences. They check which JSON responses count as errors and which message each one
 * shows, how redeemed tickets stored under "redeemed" are merged by eid, and how the stored token
 * drives isLogged and the single json form field of requests. The alert helper reads and then
 * resets the latest dialog, so each check sees only the dialog its own call raised.
 */
package cc.polka.ticketeaolimpia.Etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import polka.database.PLKSharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class CommonsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting clears the shadow's record, so a later call that raises no dialog returns null
        // instead of this one.
        ShadowAlertDialog.reset();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void onlyStatusOneIsNotAnErrorAndErrorsAreShown() throws Exception {
        assertTrue(Commons.hasJSONResponseError(app, null));
        assertEquals("Hay un problema con su conexión de internet.", alert());
        assertTrue(Commons.hasJSONResponseError(app, new JSONObject("{\"status\":0,\"error\":\"Falló.\"}")));
        assertEquals("Falló.", alert());
        assertFalse(Commons.hasJSONResponseError(app, new JSONObject("{\"status\":1}")));
        assertEquals(null, alert());
        // A response with no status key still counts as an error; its dialog is left unread here.
        assertTrue(Commons.hasJSONResponseError(app, new JSONObject("{\"data\":[]}")));
    }

    @Test
    public void redeemedTicketsAreReplacedOrAppendedByEid() throws Exception {
        PLKSharedPreferences.setValue(app, "redeemed", "[{\"eid\":3},{\"eid\":7}]");
        JSONObject seven = new JSONObject().put("title", "nuevo");
        // Eid 7 already sits at index 1, so the new object replaces it there; eid 9 is new and is
        // appended at index 2, giving 3 entries. The eid is also put into the passed object.
        Commons.setRedeemTicketsForUser(app, 7, seven);
        Commons.setRedeemTicketsForUser(app, 9, new JSONObject());
        assertEquals(7, seven.getInt("eid"));
        JSONArray stored = new JSONArray(PLKSharedPreferences.getValue(app, "redeemed"));
        assertEquals(3, stored.length());
        assertEquals("nuevo", stored.getJSONObject(1).getString("title"));
        assertEquals(9, stored.getJSONObject(2).getInt("eid"));
    }

    private String form(boolean withToken) throws Exception {
        return Commons.getPostParamsForRequest(app, new JSONObject().put("eid", 5), withToken).toString();
    }

    @Test
    public void requestsAndLogInFollowTheStoredToken() throws Exception {
        assertFalse(Commons.isLogged(app));
        PLKSharedPreferences.setValue(app, "token", "abc123");
        assertTrue(Commons.isLogged(app));
        assertEquals("[json={\"eid\":5,\"token\":\"abc123\"}]", form(true));
        assertEquals("[json={\"eid\":5,\"token\":\"\"}]", form(false));
        PLKSharedPreferences.setValue(app, "token", "");
        assertFalse(Commons.isLogged(app));
    }
}
