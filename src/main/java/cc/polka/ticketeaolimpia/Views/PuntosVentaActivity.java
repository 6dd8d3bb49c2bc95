/*
 * Fetches a list of cities from "puntos_de_venta/GetVenuesCities" and turns each one into a button
 * that opens PuntosVentaListActivity for that city. onComplete sets the layout, inflates one
 * button row per entry into the container, and wires the fixed near-me button. gotoListActivity is
 * the shared exit. It passes an integer flag and a title to the list screen: the city's "id" and
 * "name" for city buttons, and 0 with "Cercano a mí" for the near-me button.
 */
package cc.polka.ticketeaolimpia.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;

public class PuntosVentaActivity extends SherlockActivity implements PLKJSONRequest.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlock().getActionBar().setHomeButtonEnabled(true);
        getSherlock().getActionBar().setIcon(R.drawable.ab_ico_puntos);

        GATracker.send(this, "PuntosVentaActivity", "");

        PLKAlert.loaderShow(this);
        PLKJSONRequest.request(
                "puntos_de_venta/GetVenuesCities",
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

    /**
     * Starts the list screen with both extras set together. Every launch from this activity goes
     * through here, so "flag" and "title" are always present.
     */
    protected void gotoListActivity(int flag, String title) {
        Intent intent = new Intent(PuntosVentaActivity.this, PuntosVentaListActivity.class);
        intent.putExtra("flag", flag);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onComplete(JSONObject response) {

        PLKAlert.loaderHide();

        if (!Commons.hasJSONResponseError(this, response)) {

            try {

                // The layout appears only after a response that passes the error check. The
                // near-me button looked up below therefore exists only on this path.
                setContentView(R.layout.views_puntosventa_activity);

                JSONArray items = response.getJSONArray("data");

                LinearLayout container = (LinearLayout)findViewById(R.id.container);

                for (int i=0; i < items.length(); i++) {

                    // item is final, so each button's listener keeps its own city. Because the id
                    // and name are read at click time, a malformed entry makes only that click
                    // fail, and the failure is only logged.
                    final JSONObject item = items.getJSONObject(i);

                    // Each city gets its own inflated copy of the helper layout, appended to the
                    // container in response order.
                    LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.views_puntoventa_button_helper, null);

                    Button button = (Button)layout.findViewById(R.id.button_location);
                    button.setText(item.getString("name"));
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                gotoListActivity(item.getInt("id"), item.getString("name"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });

                    container.addView(layout);

                }

            } catch (Exception e) {
                e.printStackTrace();
                PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
            }

            // This runs outside the try. Near-me is wired even when parsing the city list fails
            // partway, and any city buttons added before the failure stay on screen.
            Button button_nearme = (Button)findViewById(R.id.button_nearme);
            button_nearme.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    gotoListActivity(0, "Cercano a mí");
                }

            });

        }

    }

}
