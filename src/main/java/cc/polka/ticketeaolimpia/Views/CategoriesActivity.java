/*
 * Lists the events of one category. onCreate reads the category id, icon and caption from the
 * intent, then requests the list from the server with the session token. onComplete fills a
 * PLKListViewAdapter from the response's "data" array, and the adapter calls back into
 * onAdapterCreatedView to bind each row. A tapped row is found in the same array and passed as
 * JSON text to EventActivity.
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

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

public class CategoriesActivity extends SherlockListActivity implements PLKJSONRequest.Listener, PLKListViewAdapter.Listener {
	
	/**
	 * Holds the last "data" array; its indices match list positions because rows are added in
	 * array order, which onListItemClick relies on.
	 */
	protected JSONArray items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras become 0, and a catid of 0 is still sent to the server.
		int catid = getIntent().getIntExtra("catid", 0);
		int icon = getIntent().getIntExtra("icon", 0);
		String caption = getIntent().getStringExtra("caption");
		
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlock().getActionBar().setHomeButtonEnabled(true);
		getSherlock().getActionBar().setIcon(icon);
		getSherlock().getActionBar().setTitle(caption);
		
		GATracker.send(this, "CategoriesActivity", "Categoria: " + caption);
		
		// The loader stays up until either the catch below or onComplete hides it.
		PLKAlert.loaderShow(this);
		try {
			JSONObject params = new JSONObject();
			params.put("category", catid);
			// Because this class is the listener, the server reply arrives in onComplete.
			PLKJSONRequest.request("eventos/GetEventsListByCategory", Commons.getPostParamsForRequest(this, params, true), this);
		} catch (JSONException e) {
			e.printStackTrace();
			PLKAlert.loaderHide();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow acts as back, and super still decides the returned value.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onComplete(JSONObject response) {
		try {
			// Hidden first, so the loader goes away whether the response is good, bad or throws.
			PLKAlert.loaderHide();
			if (!Commons.hasJSONResponseError(this, response)) {
				// This class is passed as the adapter listener, so each row is filled in by
				// onAdapterCreatedView.
				PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.views_events_fragment, this);
				try {
					items = response.getJSONArray("data");
					// With 3 events in "data" the adapter gets 3 rows, and row i refers to items
					// index i.
					for (int i = 0; i < items.length(); i++)
					{
						JSONObject item = items.getJSONObject(i);
						adapter.add(item);
					}
					setListAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
					PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
				}
			}
		} catch (Exception e) { ;; }
	}

	@Override
	public void onAdapterCreateView(int position, View row, Object item) { ;; }

	@Override
	public void onAdapterCreatedView(int position, View row, Object item) {
		try {
			JSONObject data = (JSONObject) item;
			
			TextView name = (TextView)row.findViewById(R.id.name);
			name.setText(data.getString("name"));
			
			TextView desc_short = (TextView)row.findViewById(R.id.desc_short);
			// An empty summary sets GONE so the row collapses; both branches set visibility, so
			// the row is right whatever state it was in before.
			if (!PLKString.isEmpty(data.getString("desc_short"))) {
				desc_short.setText(data.getString("desc_short"));
				desc_short.setVisibility(View.VISIBLE);
			} else {
				desc_short.setVisibility(View.GONE);
			}
			
			ImageView img_src = (ImageView)row.findViewById(R.id.img_src);
			Picasso.with(this).load(data.getString("img_src")).into(img_src);
			
			TextView txt_date = (TextView)row.findViewById(R.id.txt_date);
			TextView txt_hour = (TextView)row.findViewById(R.id.txt_hour);
			JSONArray dates = data.getJSONArray("dates");
			// Only the first date is shown; an empty "dates" array hides both date and hour.
			if (dates.length() == 0) {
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
			// Any missing key in one event shows the error dialog while that row is being bound.
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atras e intente nuevamente.");
			e.printStackTrace();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			JSONObject item = items.getJSONObject(position);
			this.selectedEvent(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void selectedEvent(JSONObject item)
	{
		Intent intent = new Intent(this, EventActivity.class);
		// The event travels as a JSON string, and EventActivity parses it back.
		intent.putExtra("json", item.toString());
		startActivity(intent);
	}
	
}
