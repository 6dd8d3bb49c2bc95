/*
 * Shows the user's favorite events fetched from "favoritos/GetUserFavorites" and lets the user
 * remove them. onCreate shows a loader and sends the request, and onComplete hides the loader and
 * fills a PLKListViewAdapter. The adapter's rows are bound in onAdapterCreatedView with a name,
 * the first date and a delete button. A favorite can be deleted two ways: through the row's button
 * after a Yes/No confirmation, or through the long-press context menu without one. Both paths end
 * in deleteFavorite, which posts the event id and removes the row only when the response check
 * passes. Tapping a row opens EventActivity with the event as JSON.
 */
package cc.polka.ticketeaolimpia.Views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;

public class FavoritesActivity extends SherlockListActivity implements PLKJSONRequest.Listener, PLKListViewAdapter.Listener
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
        getSherlock().getActionBar().setHomeButtonEnabled(true);
        getSherlock().getActionBar().setIcon(R.drawable.ab_ico_favoritos);

        // Registering the list view enables the long-press menu that onCreateContextMenu builds
        // and onContextItemSelected handles.
        registerForContextMenu(getListView());

        GATracker.send(this, "FavoritesActivity", "");

        // The loader stays up until onComplete hides it.
        PLKAlert.loaderShow(this);
        PLKJSONRequest.request(
                "favoritos/GetUserFavorites",
                Commons.getPostParamsForRequest(this, true),
                this
        );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon enabled above acts as Back.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Opciones");
        getMenuInflater().inflate(R.menu.views_favorites_activity, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu info carries the position of the long-pressed row, which picks the item from
        // the current adapter. Unlike the row's button, this path deletes without asking for
        // confirmation.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:

                PLKListViewAdapter adapter = (PLKListViewAdapter) getListAdapter();
                final JSONObject data = (JSONObject) adapter.getItem(info.position);
                deleteFavorite(data);

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onComplete(JSONObject response) {

        PLKAlert.loaderHide();

        // On an error response no adapter is set, so the list stays empty.
        if (!Commons.hasJSONResponseError(this, response)) {

            PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.views_favorites_activity, this);

            try {

                JSONArray items = response.getJSONArray("data");

                for (int i=0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    adapter.add(item);
                }

                setListAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
                PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
            }

        }

    }

    @Override
    public void onAdapterCreateView(int position, View row, Object item) {
    }

    @Override
    public void onAdapterCreatedView(int position, View row, Object item) {

        try {

            final JSONObject data = (JSONObject)item;

            TextView txt_name = (TextView) row.findViewById(R.id.txt_name);
            TextView txt_date = (TextView) row.findViewById(R.id.txt_date);
            TextView txt_time = (TextView) row.findViewById(R.id.txt_time);
            Button btndelete = (Button)row.findViewById(R.id.btndelete);

            txt_name.setText(data.getString("name"));


            JSONArray dates = data.getJSONArray("dates");

            // Only the first date/hour pair is shown, and an empty "dates" array hides both views.
            // Visibility is set in both branches, so the result does not depend on the view's
            // earlier state.
            if(dates.length() == 0) {
                txt_date.setVisibility(View.GONE);
                txt_time.setVisibility(View.GONE);
            } else {

                txt_date.setVisibility(View.VISIBLE);
                txt_time.setVisibility(View.VISIBLE);

                JSONObject date = dates.getJSONObject(0);

                txt_date.setText(date.getString("date"));
                txt_time.setText(date.getString("hour"));

            }

            // data is final, so this listener and the nested dialog listener both capture the item
            // bound to this row. Each binding sets a new listener on the button.
            btndelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(FavoritesActivity.this)
                        .setTitle("Eliminar")
                        .setMessage("Estas seguro que deseas eliminar este evento de tus favoritos?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteFavorite(data);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the delete for one favorite and updates the list on success. The adapter is captured
     * before the request, so the callback removes the item from the same adapter that displayed
     * it. data is the object taken from that adapter, and it is what remove receives.
     */
    private void deleteFavorite(final JSONObject data) {

        final PLKListViewAdapter adapter = (PLKListViewAdapter) getListAdapter();

        PLKAlert.loaderShow(this);


        try {

            JSONObject params = new JSONObject();
            // Only the integer "eid" field is sent. A missing or non-numeric eid throws
            // JSONException before any request is made, and the catch below hides the loader and
            // shows an alert.
            params.put("eid", data.getInt("eid"));

            PLKJSONRequest.request(
                    "favoritos/DeleteUserFavorite",
                    Commons.getPostParamsForRequest(this, params, true),
                    new PLKJSONRequest.Listener() {

                        @Override
                        public void onComplete(JSONObject response) {

                            // The loader is hidden whatever the outcome. The row is removed only
                            // when the error check passes, so a failed delete leaves the list
                            // unchanged.
                            PLKAlert.loaderHide();

                            if (!Commons.hasJSONResponseError(FavoritesActivity.this, response)) {
                                adapter.remove(data);
                            }

                        }

                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
            PLKAlert.loaderHide();
            PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Intente nuevamente.");
        }

    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        try {
            PLKListViewAdapter adapter = (PLKListViewAdapter) getListAdapter();
            // The item is read from the adapter rather than a stored array, so positions stay
            // correct after earlier rows were removed.
            final JSONObject data = (JSONObject) adapter.getItem(position);

            Intent intent = new Intent(this, EventActivity.class);
            intent.putExtra("json", data.toString());
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
