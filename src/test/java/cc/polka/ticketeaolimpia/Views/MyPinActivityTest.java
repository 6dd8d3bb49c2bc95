/*
 * Checks that MyPinActivity shows the PIN the server returns for the logged-in user, comparing the
 * text of txt_pin with a PIN fetched through the API beforehand.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPinActivityTest extends ServerTestCase {

    @Test
    public void showsTheUsersPin() throws Exception {
        String token = logIn(register("3400001"));
        String pin = api("usuarios/GetMyPIN", new JSONObject().put("token", token)).getString("pin");
        MyPinActivity screen = Robolectric.setupActivity(MyPinActivity.class);
        // txt_pin is only read after the wait condition finds the view present.
        waitFor(() -> screen.findViewById(R.id.txt_pin) != null);
        assertEquals(pin, ((TextView) screen.findViewById(R.id.txt_pin)).getText().toString());
    }
}
