/*
 * Shows entries fetched from the "como_comprar" endpoint as a tap-to-expand list, reusing the help
 * screen's row layout and R.drawable.ab_ico_help icon. A loader covers the request from onCreate
 * until onComplete. onComplete marks each item closed with an "opened" flag and hands all of them
 * to a PLKListViewAdapter. onAdapterCreatedView styles a row from that flag, and onListItemClick
 * toggles the flag while restyling the tapped row immediately. Keeping the flag in the JSON
 * objects means a row that is drawn again still reflects its last open or closed state.
 */
package cc.polka.ticketeaolimpia.Views;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;

public class HelpBuyActivity extends SherlockListActivity implements PLKJSONRequest.Listener, PLKListViewAdapter.Listener
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlock().getActionBar().setHomeButtonEnabled(true);
        getSherlock().getActionBar().setIcon(R.drawable.ab_ico_help);

        GATracker.send(this, "HelpBuyActivity", "");

        PLKAlert.loaderShow(this);
        // The loader shown just before is hidden at the start of onComplete, whether or not the
        // response is an error.
        PLKJSONRequest.request(
                "como_comprar",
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

        if (!Commons.hasJSONResponseError(this, response)) {

            // Rows use the same views_help_activity layout as the general help list, so they share
            // the arrow, question and answer views.
            PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.views_help_activity, this);

            try {

                JSONArray items = response.getJSONArray("data");

                for (int i=0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Each item starts closed. The flag must exist, because getBoolean("opened")
                    // in the binding and click code throws JSONException when it is missing.
                    item.put("opened", false);
                    adapter.add(item);
                }

                setListAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
                PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Cierre la aplicación y vuela a abrirla.");
            }

        }

    }

    @Override
    public void onAdapterCreateView(int position, View row, Object item) {
    }

    @Override
    public void onAdapterCreatedView(int position, View row, Object item) {

        try {

            JSONObject data = (JSONObject)item;

            ImageView arrow = (ImageView)row.findViewById(R.id.arrow);
            TextView question = (TextView)row.findViewById(R.id.question);
            TextView answer = (TextView)row.findViewById(R.id.answer);

            question.setText(data.getString("question"));
            // The answer body comes from the item's "address" field, and the question from
            // "question".
            answer.setText(data.getString("address"));

            // True means expanded: selected arrow, blue question text, answer visible. Otherwise
            // the default arrow and black text are used, and the answer is hidden with GONE so the
            // row shrinks to the question.
            if(data.getBoolean("opened") == true) {
                arrow.setImageResource(R.drawable.acordion_arrow_selected);
                question.setTextColor(getResources().getColor(R.color.text_blue));
                answer.setVisibility(View.VISIBLE);
            } else {
                arrow.setImageResource(R.drawable.acordion_arrow_default);
                question.setTextColor(getResources().getColor(R.color.text_black));
                answer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        try {

            PLKListViewAdapter adapter = (PLKListViewAdapter) getListAdapter();
            // The state change is written into the adapter's object and applied straight to the
            // tapped view, with no adapter notification. Later bindings read the updated flag, so
            // the two do not drift apart.
            JSONObject data = (JSONObject)adapter.getItem(position);

            ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
            TextView question = (TextView)view.findViewById(R.id.question);
            TextView answer = (TextView)view.findViewById(R.id.answer);

            // Example: a closed entry is tapped, "opened" becomes true and the answer shows.
            // Tapping again writes false and collapses it.
            if(data.getBoolean("opened") == false) {

                data.put("opened", true);

                arrow.setImageResource(R.drawable.acordion_arrow_selected);
                question.setTextColor(getResources().getColor(R.color.text_blue));
                answer.setVisibility(View.VISIBLE);

            } else {

                data.put("opened", false);

                arrow.setImageResource(R.drawable.acordion_arrow_default);
                question.setTextColor(getResources().getColor(R.color.text_black));
                answer.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            // Any failure is only logged, leaving the row unchanged.
            e.printStackTrace();
        }

    }

}
