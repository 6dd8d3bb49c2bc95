/*
 * Loads the event list from the "eventos/geteventlist" endpoint once the fragment's activity
 * exists, and shows each event as a card in a list. The JSON response arrives in onComplete. It
 * fills a PLKListViewAdapter with every event object and keeps the raw array in items. The adapter
 * then calls back onAdapterCreatedView with each row and its event, which binds the name, short
 * description, image and first date. Tapping a row looks the event up in items by position and
 * opens EventActivity with that event serialized as JSON.
 */
package cc.polka.ticketeaolimpia.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockListFragment;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

public class EventsFragment extends SherlockListFragment implements PLKJSONRequest.Listener, PLKListViewAdapter.Listener {

    /**
     * Event array from the last parsed response. onListItemClick indexes it by list position,
     * which lines up because the adapter was filled from it in the same order. It stays null until
     * a response is parsed.
     */
    protected JSONArray items;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GATracker.send(getActivity(), "EventsFragment", "");
        // getActivity() is needed to build the post parameters, and the activity is attached by
        // this point in the fragment lifecycle.
        PLKJSONRequest.request(
                "eventos/geteventlist",
                Commons.getPostParamsForRequest(getActivity(), true),
                this
        );
    }

    @Override
    public void onComplete(JSONObject response) {
        try {
            if (Commons.hasJSONResponseError(getActivity(), response)) {
                // On an error response no adapter is set. setListShown(true) swaps the list
                // fragment's progress indicator for the empty list so the loader does not keep
                // spinning.
                setListShown(true);
            } else {
                PLKListViewAdapter adapter = new PLKListViewAdapter(getActivity(), R.layout.views_events_fragment, this);
                try {
                    items = response.getJSONArray("data");

                    for (int i=0; i < items.length(); i++) {

                        JSONObject item = items.getJSONObject(i);
                        adapter.add(item);
                    }

                    // Once the adapter is set, both divider height 0 and a null divider drawable
                    // are applied, so the cards sit flush against each other.
                    setListAdapter(adapter);
                    getListView().setDividerHeight(0);
                    getListView().setDivider(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    setListShown(true);
                    PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAdapterCreateView(int position, View row, Object item) {
    }

    @Override
    public void onAdapterCreatedView(final int position, final View row, Object item) {

        try {
            final JSONObject data = (JSONObject)item;

            TextView name = (TextView) row.findViewById(R.id.name);
            name.setText(data.getString("name"));

            TextView desc_short = (TextView) row.findViewById(R.id.desc_short);
            // An empty short description collapses its view with GONE, so the card keeps no blank
            // space for it. Both branches set visibility, so the result does not depend on the
            // view's earlier state.
            if (!PLKString.isEmpty(data.getString("desc_short"))) {
                desc_short.setText(data.getString("desc_short"));
                desc_short.setVisibility(View.VISIBLE);
            } else {
                desc_short.setVisibility(View.GONE);
            }

            ImageView img_src = (ImageView) row.findViewById(R.id.img_src);
            // Picasso fetches the image from the "img_src" URL asynchronously and places it into
            // this row's ImageView.
            Picasso.with(getActivity()).load(data.getString("img_src")).into(img_src);

            TextView txt_date = (TextView) row.findViewById(R.id.txt_date);
            TextView txt_hour = (TextView) row.findViewById(R.id.txt_hour);

            JSONArray dates = data.getJSONArray("dates");

            // Only the first entry of "dates" is shown. With dates [{date A, hour A}, {date B,
            // hour B}], the row shows A only; with an empty array, both the date and hour views
            // are hidden.
            if(dates.length() == 0) {
                txt_date.setVisibility(View.GONE);
                txt_hour.setVisibility(View.GONE);
             } else {

                txt_date.setVisibility(View.VISIBLE);
                txt_hour.setVisibility(View.VISIBLE);

                JSONObject date = dates.getJSONObject(0);

                txt_date.setText(date.getString("date"));
                txt_hour.setText(date.getString("hour"));

            }

        } catch (Exception e) {
            // Any missing or mistyped key while binding a row raises this alert and reveals the
            // list in place of the progress indicator.
            PLKAlert.alertViewErrorWithMessage(getActivity(), "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
            setListShown(true);
            e.printStackTrace();
        }

    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        try {
            // A failed lookup is only logged, so the tap does nothing.
            final JSONObject item = items.getJSONObject(position);
            selectedEvent(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void selectedEvent(JSONObject item) {
        Intent intent = new Intent(getActivity(), EventActivity.class);
        // The event is passed as its JSON string under the "json" extra, so EventActivity rebuilds
        // it from text rather than sharing this object.
        intent.putExtra("json", item.toString());
        startActivity(intent);
    }

}
