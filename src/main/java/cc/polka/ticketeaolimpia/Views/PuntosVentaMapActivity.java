/*
 * Shows one sales point on a map. onCreate reads the "lat" and "lon" double extras (0 when
 * absent), sets up the action bar and calls startMap. startMap checks Google Play services first.
 * Only when they are available does it take the map from the fragment with id map, turn on the
 * my-location layer, animate the camera to the point at zoom 14 and add a titled marker there.
 * Other availability results show an alert or nothing, and any exception shows the
 * missing-services alert.
 */
package cc.polka.ticketeaolimpia.Views;

import android.os.Bundle;

import cc.polka.ticketeaolimpia.Etc.GATracker;
import cc.polka.ticketeaolimpia.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import polka.ui.dialogs.PLKAlert;

public class PuntosVentaMapActivity extends SherlockFragmentActivity {
	/**
	 * Stays null unless services are available and the fragment returns a map.
	 */
	protected GoogleMap googleMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cargamos layout.
		setContentView(R.layout.views_puntoventa_map_activity);
		// Recuperamos coordenadas.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		
		// Cargamos titulo.
		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSherlock().getActionBar().setHomeButtonEnabled(true);
		this.getSherlock().getActionBar().setIcon(R.drawable.ab_ico_puntos);
		this.getSherlock().getActionBar().setTitle("Puntos de venta / Mapa");
		// Google Analytics.
		GATracker.send(this, "PuntosVentaMapActivity", "");
		
		// Inicia mapa.
		startMap(lat, lon);
	}	
	
	/**
	 * Inicia y carga el mapa.
	 */
	protected void startMap(double lat, double lon) {
		try {
			switch ( GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) ) {
				case ConnectionResult.SUCCESS:
					// Needs the layout set in onCreate to contain the fragment with id map, which
					// is why setContentView runs before startMap.
					SupportMapFragment _mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		    	    // getMap can return null while the map is not ready, so the block below is
		    	    // guarded; the screen then shows no marker.
		    	    this.googleMap = _mapFragment.getMap();
		    	    
		    		// Comprobamos si hay mapa.
		    		if ( this.googleMap != null ) {
		    			// Activamos localización.
		    			googleMap.setMyLocationEnabled(true);
		    		    
		    			// Centramos mapa.
		    			LatLng latlon = new LatLng(lat, lon);
		    			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlon, 14);
		    			// The camera moves with an animation to the point at zoom level 14.
		    			googleMap.animateCamera(cameraUpdate);
		    		    
		    		    // Marcador.
		    		    googleMap.addMarker(new MarkerOptions()
		    		    	.position(latlon)
		    		    	.title("Punto de venta"));
		    		}
		    	    break;
				case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
					PLKAlert.alertViewErrorWithMessage(this, "Para utilizar el mapa debes actualizar tu versión de Google Maps");
					break;
				// Only these three results are handled; any other result leaves the map without
				// setup and shows no alert.
				case ConnectionResult.SERVICE_MISSING:
					PLKAlert.alertViewErrorWithMessage(this, "No tienes instalado los servicios de Google Play.");
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any exception during setup is reported as missing services, whatever its cause.
			PLKAlert.alertViewErrorWithMessage(this, "No tienes instalado los servicios de Google Play.");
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
}
