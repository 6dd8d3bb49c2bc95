/*
 * Fills a parent layout with the buy panel of a normal event and, when its button is tapped, opens
 * the event's "share_link" with an ACTION_VIEW intent. load must run before any click, because it
 * stores the activity and the event JSON that onClick reads.
 */
package cc.polka.ticketeaolimpia.Views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import cc.polka.ticketeaolimpia.R;

import org.json.JSONException;
import org.json.JSONObject;

import polka.ui.dialogs.PLKAlert;

/**
 * The panel of a normal event: a button that opens the event's "share_link" in the browser.
 */
public class EventActivityTypeNormal implements View.OnClickListener {

    protected Activity activity;
    protected JSONObject data;

    public void load(Activity activity, ViewGroup parent, JSONObject data) {
        this.activity = activity;
        this.data = data;

        // Passing true attaches the inflated panel to parent, so the returned rootView is parent
        // itself and btn_buy is searched within it.
        View rootView = this.activity.getLayoutInflater().inflate(R.layout.views_event_activity_type_normal, parent, true);
        rootView.findViewById(R.id.btn_buy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.data.getString("share_link")));
            this.activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            PLKAlert.alertViewErrorWithMessage(this.activity,"Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
        }
    }
}
