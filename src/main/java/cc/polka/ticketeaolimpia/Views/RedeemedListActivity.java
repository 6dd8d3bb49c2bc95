/*
 * Lists the user's redeemed codes, showing cached data first and refreshing it from the server.
 * onCreate sets the date format and calls loadDataFromCache. That method renders the JSON array
 * saved under the "redeemed" preference, then asks PLKNetwork whether the device is online and, if
 * so, calls loadDataFromServer; the reload menu item calls it too. Both sources pass through
 * setListViewData, which drops expired entries, writes the rest back to the cache and sets the
 * list adapter. Tapping a row opens EventRedeemCodeActivity with that row's JSON.
 */
package cc.polka.ticketeaolimpia.Views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.Etc.Commons;
import cc.polka.ticketeaolimpia.Etc.Config;
import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.database.PLKSharedPreferences;
import polka.net.PLKJSONRequest;
import polka.net.PLKNetwork;
import polka.ui.dialogs.PLKAlert;
import polka.utils.PLKString;

public class RedeemedListActivity extends SherlockListActivity
		implements PLKJSONRequest.Listener, PLKListViewAdapter.Listener
{
	/**
	 * Parses "expiration" values of the form yyyy/MM/dd HH:mm in the default locale and time zone;
	 * it must be set before loadDataFromCache runs.
	 */
	private SimpleDateFormat formatDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cargamos titulo.
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSherlock().getActionBar().setHomeButtonEnabled(true);
		this.getSherlock().getActionBar().setIcon(R.drawable.ab_ico_redeem);
		// Google Analytics.
		GATracker.send(this, "RedeemedListActivity", "");
		
		// Formatos.
		formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	
		// Cargamos.
		loadDataFromCache();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.views_redeem_list_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for the handled items and false otherwise, without calling super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch ( item.getItemId() ) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.reload:
				loadDataFromServer();
				break;
			default:
				result = false;
		}

		return result;
	}
	
	/**
	 * Cargamos datos del cache. Y luego si estamos conectados hacemos refresh de datos.
	 */
	private void loadDataFromCache() {
		String dbstr = PLKSharedPreferences.getValue(this, "redeemed");
		
		Log.d(Config.LOG_TAG, "REDEEMED SAVED DATA: " + dbstr);
		
		try {
			// A missing or empty cache entry skips straight to the network check, so the list
			// stays empty until the server answers; corrupt cached JSON is only logged.
			if ( !PLKString.isEmpty(dbstr) ) {
				JSONArray items = new JSONArray(dbstr);
				
				setListViewData(items);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Cargamos nueva data.
		PLKNetwork.isConnected(this, new PLKNetwork.Listener() {
			@Override
			public void onComplete(boolean isConnected) {
				if ( isConnected )
					loadDataFromServer();
			}
		});
	}
	
	/**
	 * Busca datos del servidor.
	 */
	private void loadDataFromServer() {
		// The loader is hidden in onComplete.
		PLKAlert.loaderShow(this);
		
		PLKJSONRequest.request("canjes/GetRedeemedCodes", Commons.getPostParamsForRequest(this, true), this);
	}
	
	/**
	 * Carga la lista de canjes.
	 * @param items JSONArray con collection de canjes.
	 */
	protected void setListViewData(JSONArray items) {
		// A new adapter replaces the previous one on each call, so a server response fully
		// replaces the cached rows.
		PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.views_redeemed_list_activity, this);
		
		try {
			/*
			 * Guardamos.
			 */
			JSONArray guardar = new JSONArray();
		
			for ( int i = 0; i < items.length(); i++ ) {
				JSONObject item = items.getJSONObject(i);
				
				/*
				 * Expiración.
				 */
				try {
					// An item whose expiration is earlier than now is dropped from both cache and
					// list. An unparseable value throws ParseException and the item is kept, but a
					// missing "expiration" key throws JSONException, which aborts the whole loop
					// into the outer catch.
					Date expired = formatDate.parse(item.getString("expiration"));
					
					if ( (new Date()).after(expired) )
						continue;
				} catch (ParseException e) {
				}
	  
				guardar.put(item);
				
				adapter.add(item);
			}
			
			// Written before the adapter is set, so the cache matches what is about to be shown.
			PLKSharedPreferences.setValue(this, "redeemed", guardar.toString());
			
			setListAdapter(adapter);
		} catch (Exception e) {
			// Error de JSON.
			e.printStackTrace();
			// Any failure in the loop leaves the previous adapter and the saved cache unchanged,
			// since both are set only after it.
			PLKAlert.alertViewErrorWithMessage(this, "Controla tu conexión a internet.");
		}
	}
	
	@Override
	public void onComplete(JSONObject response) {
		PLKAlert.loaderHide();
		
		// Errores.
		if ( Commons.hasJSONResponseError(this, response) )
			return;
		
		try {
			setListViewData(response.getJSONArray("data"));
		} catch (Exception e) {
			// Error de JSON.
			e.printStackTrace();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
		}
	}
	
	@Override
	public void onAdapterCreateView(int position, View row, Object item) {
	}

	@Override
	public void onAdapterCreatedView(int position, View row, Object item) {
		try {
			/*
			 * Datos.
			 */
			JSONObject data = (JSONObject) item;
			/*
			 * Textos.
			 */
			final TextView txt_title = (TextView) row.findViewById(R.id.txt_title);
			final TextView txt_date  = (TextView) row.findViewById(R.id.txt_date);
			
			txt_title.setText(data.getString("title"));
			// Shows the expiration string as received, without reformatting.
			txt_date.setText(data.getString("expiration"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		gotoRedeemCodeActivity(position);
	}
	
	protected void gotoRedeemCodeActivity(int position) {
		// The position indexes the adapter's items, which after filtering hold only unexpired
		// codes.
		PLKListViewAdapter adapter = (PLKListViewAdapter) getListAdapter();
		JSONObject data = (JSONObject) adapter.getItem(position);
		
		Intent intent = new Intent(this, EventRedeemCodeActivity.class);
		// The whole item is passed as a JSON string under the "data" extra.
		intent.putExtra("data", data.toString());
		
		startActivity(intent);
	}
}
