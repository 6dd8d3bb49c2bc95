/*
 * Robolectric tests of AuthActivity's log-in and register tabs, the forgot-password prompt and
 * Facebook sign-in, run against the backend that ServerTestCase starts. Each test sets up the
 * activity and cycles the TabHost onto tab 0, then types into fields, clicks buttons and reads the
 * next message dialog through takeAlert. Success paths wait for a started activity, expect
 * MainActivity and a finishing AuthActivity, and check the session values stored in preferences.
 * Each test registers its own cédula, 1000001 to 1000005, so none collide on the backend the class
 * shares.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.MainActivity;
import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import polka.database.PLKSharedPreferences;

public class AuthActivityTest extends ServerTestCase {

    private ActivityController<AuthActivity> screen;
    private AuthActivity auth;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(AuthActivity.class).setup();
        auth = screen.get();
        // Robolectric's TabHost shadow doesn't select the first tab on addTab, as Android does.
        showTab(1);
        showTab(0);
    }

    @After
    public void signOutOfFacebook() {
        // Clears the Facebook test account after each test so the next one starts signed out.
        Session.setTestAccount(null, null);
    }

    private void type(int id, String text) {
        ((EditText) auth.findViewById(id)).setText(text);
    }

    private String submit(int id) throws Exception {
        auth.findViewById(id).performClick();
        // Waits for the message dialog that the click raises, closes it and returns its text; the
        // test fails if none appears within 10 s.
        return takeAlert();
    }

    private void showTab(int tab) {
        ((TabHost) auth.findViewById(R.id.tabhost)).setCurrentTab(tab);
        // Idling runs any work the tab change posted before the next step types into that tab's
        // fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int currentTab() {
        return ((TabHost) auth.findViewById(R.id.tabhost)).getCurrentTab();
    }

    private void waitForMain() throws Exception {
        // peek leaves the intent queued, so the get below can still read it and take it off.
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void logInStoresTheUserAndOpensTheMainScreen() throws Exception {
        JSONObject user = register("1000001");
        // Recreating checks that log-in still works after the tab fragments are restored; auth
        // must be reassigned because recreate builds a new instance.
        auth = screen.recreate().get(); // as on rotation: the tabs' fragments come back
        type(R.id.txt_email, user.getString("email"));
        type(R.id.txt_password, "secreto");
        auth.findViewById(R.id.submit).performClick();

        waitForMain();
        assertEquals(user.getString("email"), PLKSharedPreferences.getValue(auth, "email"));
        assertEquals("Ana " + user.getString("lastname"), PLKSharedPreferences.getValue(auth, "username"));
        assertEquals("1000001", PLKSharedPreferences.getValue(auth, "ci"));
        assertEquals(32, PLKSharedPreferences.getValue(auth, "token").length());
    }

    @Test
    public void logInChecksTheEmailAndPasswordAndShowsTheServersError() throws Exception {
        JSONObject user = register("1000002");
        type(R.id.txt_email, "no-es-un-email");
        assertEquals("Email inválido.", submit(R.id.submit));
        type(R.id.txt_email, user.getString("email"));
        assertEquals("La contraseña no puede estar vacia.", submit(R.id.submit));
        type(R.id.txt_password, "otra");
        // A wrong password reaches the backend, and its error text is shown as it is; no token
        // gets stored.
        assertEquals("Email o contraseña incorrectos.", submit(R.id.submit));
        assertEquals(null, PLKSharedPreferences.getValue(auth, "token"));
    }

    private void fillRegisterForm(String email, String ci) {
        type(R.id.txt_firstname, "Luis");
        type(R.id.txt_lastname, "Gómez");
        type(R.id.txt_email, email);
        type(R.id.txt_ci, ci);
        type(R.id.txt_phone, "0981123456");
        type(R.id.txt_password, "clave");
        type(R.id.txt_password_check, "clave");
    }

    @Test
    public void registerChecksSevenFieldsInOrderThenLogsInWithAccentsKept() throws Exception {
        showTab(1);
        String[][] steps = {
            {"txt_firstname", "Ñeembucú", "El nombre no puede estar vacio."},
            {"txt_lastname", "Peña Cáceres", "El apellido no puede estar vacio."},
            {"txt_email", "luis@example.com", "El email es inválido."},
            {"txt_ci", "1000003", "El número de cédula de identidad no puede estar vacia."},
            {"txt_phone", "0981123456", "El teléfono no puede estar vacio."},
            {"txt_password", "Ñandutí.9", "La contraseña no puede estar vacia."},
            {"txt_password_check", "Ñandutí.9", "No coincide la contraseña con el campo de verificación."},
        };
        // Each step submits with the named field still empty and expects that field's message,
        // then fills the field, which proves the seven checks run in this order and stop at the
        // first failing one.
        for (String[] step : steps) {
            assertEquals(step[2], submit(R.id.submit));
            // Field names are looked up as resource ids by name, so each step[0] must match an id
            // in the layout.
            type(auth.getResources().getIdentifier(step[0], "id", auth.getPackageName()), step[1]);
        }

        assertEquals("Registro exitoso. Ya puedes ingresar con tu email y contraseña.", submit(R.id.submit));
        // Success switches back to the log-in tab and clears the register form, as the empty
        // cédula field shows.
        assertEquals(0, currentTab());
        showTab(1);
        assertEquals("", ((EditText) auth.findViewById(R.id.txt_ci)).getText().toString());
        fillRegisterForm("otro@example.com", "1000003");
        assertEquals("La cédula ya está registrada.", submit(R.id.submit));

        showTab(0);
        type(R.id.txt_email, "luis@example.com");
        // Changing one accented letter must fail, so the password is compared with its accents
        // intact.
        type(R.id.txt_password, "Ñandutó.9");
        assertEquals("Email o contraseña incorrectos.", submit(R.id.submit));
        type(R.id.txt_password, "Ñandutí.9");
        auth.findViewById(R.id.submit).performClick();
        waitForMain();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The header name built from the accented first and last names proves they were sent and
        // stored unchanged.
        assertEquals("Ñeembucú Peña Cáceres", ((TextView) main.findViewById(R.id.userinfo_name)).getText().toString());
    }

    private String recover(String ci) throws Exception {
        auth.findViewById(R.id.forgot).performClick();
        // The forgot button opens a prompt with a txt_prompt field, and its positive button sends
        // the typed cédula.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.txt_prompt)).setText(ci);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return takeAlert();
    }

    @Test
    public void forgotPasswordSendsTheCedula() throws Exception {
        register("1000004");
        assertEquals("Se ha enviado un email con los datos para recuperar su contraseña.", recover("1000004"));
        assertEquals("No existe un usuario registrado con esa cédula.", recover("9999999"));
    }

    @Test
    public void facebookSendsAnUnknownUserToRegisterWithItsUidThenLogsItIn() throws Exception {
        // A Facebook test account whose uid has no linked user yet.
        Session.setTestAccount("fb-42", "fb@example.com");
        assertTrue(submit(R.id.btn_facebook).startsWith("No encontramos una cuenta asociada a tu Facebook."));
        // The unknown account is sent to the register tab, index 1.
        assertEquals(1, currentTab());

        fillRegisterForm("luis.fb@example.com", "1000005");
        assertEquals("Registro exitoso. Ya puedes ingresar con tu email y contraseña.", submit(R.id.submit));
        // After registering from that tab, the same Facebook account now logs in, so the
        // registration carried its uid.
        auth.findViewById(R.id.btn_facebook).performClick();
        waitForMain();
        assertEquals("luis.fb@example.com", PLKSharedPreferences.getValue(auth, "email"));
    }
}
