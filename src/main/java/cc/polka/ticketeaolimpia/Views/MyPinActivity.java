/*
 * Fetches the user's PIN from "usuarios/GetMyPIN" behind a loader. Once the response passes the
 * error check, it inflates the PIN layout and writes the "pin" string into it.
 */
package cc.polka.ticketeaolimpia.Views;

import android.os.Bundle;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONObject;

import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;

public class MyPinActivity extends SherlockActivity implements PLKJSONRequest.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlock().getActionBar().setHomeButtonEnabled(true);
        getSherlock().getActionBar().setIcon(R.drawable.ab_ico_puntos);

        GATracker.send(this, "MyPinActivity", "");

        PLKAlert.loaderShow(this);
        PLKJSONRequest.request(
                "usuarios/GetMyPIN",
                Commons.getPostParamsForRequest(this, true),
                this
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onComplete(JSONObject response) {

        PLKAlert.loaderHide();

        // The layout is set only on this path. Until a response arrives, and after an error
        // response, the activity shows none of its own content.
        if (!Commons.hasJSONResponseError(this, response)) {

            try {

                setContentView(R.layout.views_my_pin_activity);

                // A response without "pin" throws after the layout is already set. The text view
                // then keeps its layout default, and the error alert is shown.
                String pin = response.getString("pin");

                TextView txt_pin = (TextView)findViewById(R.id.txt_pin);
                txt_pin.setText(pin);

            } catch (Exception e) {
                e.printStackTrace();
                PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
            }

        }

    }

}
