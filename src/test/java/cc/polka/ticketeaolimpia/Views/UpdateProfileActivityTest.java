/*
 * Checks the profile screen against the test server. open logs in and creates the activity, and
 * expects submit to stay disabled until start/resume loads the profile and enables it. submit
 * fills both password fields, clicks, and returns the alert text. logsIn asks the login API
 * whether a password now works, so the tests can see whether a change reached the server.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UpdateProfileActivityTest extends ServerTestCase {

    /**
     * Set by open; text and submit read views from it, so open must run first.
     */
    private UpdateProfileActivity screen;

    private void open(JSONObject user) throws Exception {
        logIn(user);
        ActivityController<UpdateProfileActivity> controller = Robolectric.buildActivity(UpdateProfileActivity.class).create();
        screen = controller.get();
        // Submit stays disabled before start, so nothing can be sent before the user's data
        // arrive.
        assertEquals(false, screen.findViewById(R.id.submit).isEnabled());
        controller.start().resume().visible();
        waitFor(() -> screen.findViewById(R.id.submit).isEnabled());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String submit(String password, String check) throws Exception {
        ((EditText) screen.findViewById(R.id.txt_password)).setText(password);
        ((EditText) screen.findViewById(R.id.txt_password_check)).setText(check);
        screen.findViewById(R.id.submit).performClick();
        return takeAlert();
    }

    private boolean logsIn(JSONObject user, String password) throws Exception {
        // Copies the user first, so putting the password does not change the caller's object.
        return api("usuarios/login", new JSONObject(user.toString()).put("password", password)).getInt("status") == 1;
    }

    @Test
    public void showsTheUserAndChangesThePassword() throws Exception {
        JSONObject user = register("3300001");
        open(user);
        for (String key : new String[] {"firstname", "lastname", "email", "ci", "phone"}) {
            // Each key maps to the view id named "txt_" plus the key, looked up by name; for
            // example, "ci" maps to txt_ci.
            assertEquals(user.getString(key), text(screen.getResources().getIdentifier("txt_" + key, "id", screen.getPackageName())));
        }
        assertEquals("", text(R.id.txt_address));

        assertEquals("Tu contraseña fue modificada con éxito.", submit("nueva1", "nueva1"));
        // A successful change clears both password fields.
        assertEquals("", text(R.id.txt_password));
        assertEquals("", text(R.id.txt_password_check));
        assertTrue(logsIn(user, "nueva1"));
    }

    @Test
    public void emptyOrMismatchedPasswordIsRejectedWithoutARequest() throws Exception {
        JSONObject user = register("3300002");
        open(user);
        assertEquals("Debe introducir una nueva contraseña.", submit("", ""));
        assertEquals("No coincide la contraseña con el campo de verificación.", submit("nueva1", "nueva2"));
        // The registered password still works, so neither rejected submit changed anything on the
        // server.
        assertTrue(logsIn(user, "secreto"));
    }
}
