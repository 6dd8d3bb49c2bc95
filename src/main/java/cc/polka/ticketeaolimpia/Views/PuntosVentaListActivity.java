/*
 * Shows a list of sales points fetched from the server, either near the device's current position
 * or for a city id passed in the launching intent. onCreate picks the path: a zero "flag" extra
 * starts the GPS listener, whose first fix with an accuracy under 50 m triggers the nearby
 * request, while any other value requests by city straight away. Both requests report back to
 * onComplete, which fills a PLKListViewAdapter. Its per-row callback binds the texts and wires a
 * map button that opens PuntosVentaMapActivity with the point's coordinates. The loader shown in
 * onCreate is hidden on each path that ends the wait: GPS failure, a JSON build failure or request
 * completion.
 */
package cc.polka.ticketeaolimpia.Views;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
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
import polka.gps.PLKGPSListener;
import polka.net.PLKJSONRequest;
import polka.ui.dialogs.PLKAlert;

public class PuntosVentaListActivity extends SherlockListActivity
		implements PLKJSONRequest.Listener,
		PLKListViewAdapter.Listener,
		PLKGPSListener.Listener
{
	/**
	 * Only created in GPS mode; it stays null when a city id is given.
	 */
	protected PLKGPSListener gpsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Titulo y datos de la venta.
		String name = getIntent().getStringExtra("title");
		// Defaults to 0 when the extra is missing, so a launch without "flag" takes the GPS path.
		int flag    = getIntent().getIntExtra("flag", 0);
		
		// Cargamos titulo.
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSherlock().getActionBar().setHomeButtonEnabled(true);
		this.getSherlock().getActionBar().setIcon(R.drawable.ab_ico_puntos);
		this.getSherlock().getActionBar().setTitle("Puntos de venta / " + name);
		// Google Analytics.
		GATracker.send(this, "PuntosVentaListActivity", "");
		
		// Cargamos.
		PLKAlert.loaderShow(this);
		
		// Si viene 'flag' como cero, entonces pedimos muestra GPS y pedimos los lugares cerca a nosotros.
		if ( flag == 0 ) {
			// Debemos mostrar el GPS para re-posicionarnos.
			gpsListener = new PLKGPSListener(this, this);
			// Location updates arrive in gpsListenerDidUpdateLocation and failures in
			// gpsListenerDidFailWithError; the loader stays visible until one of those ends the
			// wait.
			gpsListener.startUsingGPS();
		}
		else {
			// Cargamos por ID de ciudad.
			try {
				/*
				 * Preparamos datos.
				 */
				JSONObject params = new JSONObject();
				
				// The flag value doubles as the city id, e.g. flag 7 sends {"city":7}.
				params.put("city", flag);
				
				// Request.
				PLKJSONRequest.request("puntos_de_venta/GetVenuesNearByCity", Commons.getPostParamsForRequest(this, params, true), this);
			} catch ( JSONException e ) {
				e.printStackTrace();
				// Hidden here because no request was sent, so onComplete will never run to hide
				// it.
				PLKAlert.loaderHide();
				PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before a fix or an error arrives stops the GPS updates.
		if ( gpsListener != null )
			gpsListener.stopUsingGPS();
	}
	
	@Override
	public void gpsListenerDidFailWithError(int errorCode) {
		// Ocultamos loader.
		PLKAlert.loaderHide();
		// Detenemos.
		gpsListener.stopUsingGPS();
		gpsListener.listener = null;
		// GPSErrorNoNetwork and GPSErrorProviderDisabled get the message about missing
		// connectivity or a disabled GPS; any other code gets the generic one.
		Log.d(">>>>>>>>>>>>>>>>>>>", "@@@@@@@@@@@@@@@@ GPS ERROR!!");
		// Error.
		if ( errorCode == PLKGPSListener.GPSErrorNoNetwork || errorCode == PLKGPSListener.GPSErrorProviderDisabled )
			PLKAlert.alertViewErrorWithMessage(this, "No podemos determinar tu ubicación debido a que no tienes conexión a internet, o bien tu GPS esta desactivado.");
		else
			PLKAlert.alertViewErrorWithMessage(this, "No podemos determinar tu ubicación, verifique su conexión a internet y que su GPS este activo.");
	}
	
	/**
	 * Fixes whose accuracy radius is 50 m or more are ignored and the listener keeps running. For
	 * example, accuracy 120 is dropped, while accuracy 30 stops GPS and sends lat/lon; until then
	 * the loader stays up.
	 */
	@Override
	public void gpsListenerDidUpdateLocation(Location location) {
		// Comprobamos precision.
		if ( location.getAccuracy() < 50 ) {
			// Detenemos.
			gpsListener.stopUsingGPS();
			// GPS is stopped before the request is built, so the search runs on this single fix.
			gpsListener.listener = null;
			
			try {
				/*
				 * Preparamos datos.
				 */
				JSONObject params = new JSONObject();
				
				params.put("lat", location.getLatitude());
				params.put("lon", location.getLongitude());
				
				// Request.
				PLKJSONRequest.request("puntos_de_venta/GetVenuesNearMe", Commons.getPostParamsForRequest(this, params, true), this);
			} catch ( JSONException e ) {
				e.printStackTrace();
				PLKAlert.loaderHide();
				PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onComplete(JSONObject response) {
		// Hidden first so the loader also disappears when the response carries an error and the
		// method returns early.
		PLKAlert.loaderHide();
		
		// Errores.
		if ( Commons.hasJSONResponseError(this, response) )
			return;
		
		// This activity is passed as the adapter's listener, so its onAdapterCreateView and
		// onAdapterCreatedView callbacks fill the rows.
		PLKListViewAdapter adapter = new PLKListViewAdapter(this, R.layout.views_puntosventa_list_activity, this);
		
		try {
			// A missing or non-array "data" throws here, so the alert is shown and no adapter is
			// set.
			JSONArray items = response.getJSONArray("data");

			for ( int i = 0; i < items.length(); i++ ) {
				JSONObject item = items.getJSONObject(i);
	  
				adapter.add(item);
			}
			
			// Set only after every item is added; an empty array yields an empty list.
			setListAdapter(adapter);
		} catch (Exception e) {
			// Error de JSON.
			e.printStackTrace();
			PLKAlert.alertViewErrorWithMessage(this, "Ocurrio un error inesperado. Vuelva atrás e intente nuevamente.");
		}
	}

	@Override
	public void onAdapterCreateView(int position, View row, Object item) {
	}

	/**
	 * "name", "address", "description" and "phone" are required: if one is missing, the outer
	 * catch ends binding, leaving the remaining texts unset and the map button unwired. "local" is
	 * optional.
	 */
	@Override
	public void onAdapterCreatedView(int position, View row, Object item) {
		try {
			/*
			 * Datos.
			 */
			final JSONObject data = (JSONObject) item;
			/*
			 * Textos.
			 */
			final TextView txt_name    = (TextView) row.findViewById(R.id.txt_name);
			final TextView txt_local   = (TextView) row.findViewById(R.id.txt_local);
			final TextView txt_address = (TextView) row.findViewById(R.id.txt_address);
			final TextView txt_hours   = (TextView) row.findViewById(R.id.txt_hours);
			final TextView txt_phones  = (TextView) row.findViewById(R.id.txt_phones);

			txt_name.setText(data.getString("name"));
			
			try {
				txt_local.setText(data.getString("local"));
				txt_local.setVisibility(View.VISIBLE);
			} catch ( JSONException e ) {
				// A missing "local" key collapses that view rather than aborting the row.
				txt_local.setVisibility(View.GONE);
			}
			
			txt_address.setText(data.getString("address"));
			// The hours view shows the "description" field.
			txt_hours.setText(data.getString("description"));
			txt_phones.setText(data.getString("phone"));
			
			/*
			 * Coordenadas.
			 */
			double lat = 0;
			// Both stay 0 when either key is missing or not numeric, which hides the map button
			// below.
			double lon = 0;
			
			try {
				lat = data.getDouble("lat");
				lon = data.getDouble("lon");
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
			
			/*
			 * Boton de mapa.
			 */
			LinearLayout map_button = (LinearLayout) row.findViewById(R.id.map_button);
			// A coordinate of exactly 0 counts as absent, so a point on the equator or the prime
			// meridian also gets no button.
			if ( lat != 0 && lon != 0 )
				map_button.setVisibility(View.VISIBLE);
			else
				map_button.setVisibility(View.GONE);
			
			/*
			 * Eventos.
			 */
			map_button.setOnClickListener(new View.OnClickListener() {
				// Reads the coordinates again from the captured JSON object at click time instead
				// of reusing the values read for visibility.
				@Override
				public void onClick(View v) {
					/*
					 * Coordenadas.
					 */
					double lat = 0;
					double lon = 0;
			
					try {
						lat = data.getDouble("lat");
						lon = data.getDouble("lon");
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
			
					// Mostrar mapa.
					gotoMapActivity(lat, lon);
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Muestra el mapa de un punto de venta.
	 * @param lat Latitud.
	 * @param lon Longitud.
	 */
	protected void gotoMapActivity(double lat, double lon) {
		// The coordinates travel as the double extras "lat" and "lon", which
		// PuntosVentaMapActivity reads with a default of 0.
		Intent intent = new Intent(this, PuntosVentaMapActivity.class);
		
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		
		startActivity(intent);
	}
}
