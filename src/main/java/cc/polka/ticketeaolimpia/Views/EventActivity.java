/*
 * Shows one event whose JSON arrives in the "json" intent extra. onCreate parses it into data,
 * sets the title, records the screen view, and then setDataContent fills the name, image, first
 * date, location, a type-specific panel, a prices grid and two tabs. Every later step reads the
 * same data object. The menu's share item sends the name and "share_link" as plain text, and
 * setFavoriteHandler posts the event's eid with the session token.
 */
package cc.polka.ticketeaolimpia.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.adapters.PLKGridViewAdapter;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;

public class EventActivity extends SherlockActivity {
	
	/**
	 * Parsed once in onCreate; every handler below reads event fields from it.
	 */
	private JSONObject data;
	private ShareActionProvider shareActionProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.views_event_activity);
		
		try {
			String json = getIntent().getStringExtra("json");
			data = new JSONObject(json);
			getSherlock().getActionBar().setTitle(data.getString("name"));
			
			GATracker.send(this, "EventActivity", data.getString("name"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
			// Returns before the action bar and views are set up, since a failed parse leaves data
			// null or lacking "name".
			return;
		}
		
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlock().getActionBar().setHomeButtonEnabled(true);
		getSherlock().getActionBar().setIcon(R.drawable.submenu_ico_pin);
		this.setDataContent();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without parsed data, share and favourite have no event, so no menu is shown.
		if (data == null)
			return false;
		MenuInflater inflater = getSupportMenuInflater();
	    // The inflated menu supplies the R.id.share item that onOptionsItemSelected routes to
	    // shareIntentHandler.
	    inflater.inflate(R.menu.views_event_activity, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.share:
				shareIntentHandler();
				break;
			case R.id.favorite:
				setFavoriteHandler();
				break;
			// Any other item reports as not handled; super is not called here.
			default:
				handled = false;
		}
		
		return handled;
	}
	
	private void setFavoriteHandler()
	{
		// The loader is hidden either in the callback or in the catch, whichever path runs.
		PLKAlert.loaderShow(this);
		try {
			JSONObject params = new JSONObject();
			params.put("eid", data.getInt("eid"));
			PLKJSONRequest.request("favoritos/SetUserFavorite", Commons.getPostParamsForRequest(this, params, true), new PLKJSONRequest.Listener() {
				@Override
				public void onComplete(JSONObject response) {
					PLKAlert.loaderHide();
					// A failed reply has already shown its alert inside hasJSONResponseError, so
					// only success needs a message here.
					if (!Commons.hasJSONResponseError(EventActivity.this, response)) {
						PLKAlert.alertViewWithTitle(EventActivity.this, "Favoritos", "Evento agregado a favoritos.");
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			PLKAlert.loaderHide();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Intente nuevamente.");
		}
	}
	
	private void shareIntentHandler() {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		try {
			// The shared text is "name - share_link"; a missing key goes to the catch and no
			// chooser opens.
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, data.getString("name") + " - " + data.getString("share_link"));
			startActivity(Intent.createChooser(sendIntent, "Compartir"));
		} catch (JSONException e) {
			e.printStackTrace();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
		}
	}
	
	/**
	 * setContent with a view id needs that view to sit inside the TabHost's content frame.
	 */
	private void setNewTab(TabHost tabHost, String tag, String title, int contentID) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(title);
		tabSpec.setContent(contentID);
		tabHost.addTab(tabSpec);
	}
	
	/**
	 * Views are filled from data in layout order. Any JSONException stops at that point, shows one
	 * error and skips the tab setup.
	 */
	private void setDataContent() {
		TabHost tabHost = null;
		try {
			TextView txt_name = (TextView) this.findViewById(R.id.txt_name);
			txt_name.setText(data.getString("name"));
			
			ImageView img_src = (ImageView)findViewById(R.id.img_src);
			Picasso.with(this).load(data.getString("img_src")).into(img_src);
			
			LinearLayout layout_dates = (LinearLayout)findViewById(R.id.layout_dates);
			TextView txt_date = (TextView) this.findViewById(R.id.txt_date);
			TextView txt_hour = (TextView) this.findViewById(R.id.txt_hour);
			JSONArray dates = data.getJSONArray("dates");
			// Hidden first and shown only when at least one date exists; only the first date is
			// used.
			layout_dates.setVisibility(View.GONE);
			if (dates.length() > 0) {
				layout_dates.setVisibility(View.VISIBLE);
				JSONObject date = dates.getJSONObject(0);
				txt_date.setText(date.getString("date"));
				txt_hour.setText(date.getString("hour"));
			}
			
			JSONObject location = data.getJSONObject("location");
			TextView txt_location = (TextView) this.findViewById(R.id.txt_location);
			txt_location.setText(location.getString("name"));
			
			FrameLayout frame_type_content = (FrameLayout) this.findViewById(R.id.frame_type_content);
			int type = data.getInt("type");
			// Type 0 loads the normal panel and 1 the redeem panel; any other value leaves the
			// frame empty.
			switch (type)
			{
				case 0:
					new EventActivityTypeNormal().load(this, frame_type_content, data);
					break;
				case 1:
					new EventActivityTypeRedeem().load(this, frame_type_content, data);
					break;
			}
			
			GridView grid_prices = (GridView) this.findViewById(R.id.grid_prices);
			PLKGridViewAdapter prices_adapter = new PLKGridViewAdapter(this, R.layout.views_event_activity_grid_item);
			// The listener is attached before any item is added, so every price cell gets bound.
			prices_adapter.setListener(new GridPricesListener());
			JSONArray prices_items = data.getJSONArray("prices");
			for (int i = 0; i < prices_items.length(); i++)
				prices_adapter.add(prices_items.getJSONObject(i));
			grid_prices.setAdapter(prices_adapter);
			
			TextView txt_details = (TextView) this.findViewById(R.id.txt_details);
			txt_details.setText(data.getString("desc_long"));
			
			final ScrollView scrollView = (ScrollView)this.findViewById(R.id.scrollView);
			// Posted so it runs after the pending layout pass, when the content has been measured,
			// and the view starts at the top.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
			return;
		}
		
		tabHost = (TabHost)findViewById(R.id.tabhost);
		// setup() is needed before addTab when the TabHost is found by id in a plain activity.
		tabHost.setup();
		
		setNewTab(tabHost, "tab1", "SECTORES/PRECIOS", R.id.tab1);
		setNewTab(tabHost, "tab2", "DETALLES", R.id.tab2);
	}
	
	/**
	 * Binds one price cell: "desc" becomes the title and "amount" the caption; a missing key
	 * leaves the cell unfilled.
	 */
	private class GridPricesListener implements PLKGridViewAdapter.Listener
	{
	    @Override
	    public void onAdapterCreateView(int position, View row, Object item) { ;; }

		@Override
		public void onAdapterCreatedView(int position, View row, Object item) {
			try {
				JSONObject object = (JSONObject) item;
				TextView txt_title = (TextView) row.findViewById(R.id.txt_title);
				TextView txt_caption = (TextView) row.findViewById(R.id.txt_caption);
				txt_title.setText(object.getString("desc"));
				txt_caption.setText(object.getString("amount"));
			} catch (JSONException e) { ;; }
		}
	}
	
}
