/*
 * Tests the points-of-sale screens. In PuntosVentaActivity each city button, and the near-me
 * button, starts PuntosVentaListActivity with a "flag" and "title". A city list shows venue rows
 * whose map button opens PuntosVentaMapActivity at that venue's coordinates. Flag 0 listens for
 * GPS fixes through the shadow LocationManager, shows a dialog until a fix is accepted, then lists
 * the nearest venue first and stops listening. Each test logs in a new user, and fix feeds
 * simulated locations.
 */
package cc.polka.ticketeaolimpia.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.polka.ticketeaolimpia.R;
import cc.polka.ticketeaolimpia.ServerTestCase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class PuntosVentaActivityTest extends ServerTestCase {

    /**
     * The counter is pre-incremented, so each test registers a distinct ID: the first registers
     * "300161", the second "300162", and so on.
     */
    private static int users;
    private ShadowLocationManager gps;

    @Before
    public void logInAndFindGps() throws Exception {
        logIn(register("30016" + ++users));
        gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * In these tests flag 0 selects the near-me mode; the title's value is not checked.
     */
    private static PuntosVentaListActivity list(int flag) {
        Intent intent = new Intent().putExtra("flag", flag).putExtra("title", "x");
        return Robolectric.buildActivity(PuntosVentaListActivity.class, intent).setup().get();
    }

    /**
     * Pops the next started intent and checks its target class. If nothing was started, reading
     * the component throws NullPointerException.
     */
    private static Intent started(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String texts(View row) {
        String texts = "";
        for (int id : new int[] {R.id.txt_name, R.id.txt_local, R.id.txt_address, R.id.txt_phones, R.id.txt_hours}) {
            texts += "|" + ((TextView) row.findViewById(id)).getText();
        }
        return texts;
    }

    /**
     * Longitude is fixed at -57.60, and seconds become elapsed-realtime nanoseconds; for example,
     * 4 becomes 4,000,000,000 ns.
     */
    private void fix(double lat, float accuracy, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-57.60);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(seconds * 1000000000L);
        gps.simulateLocation(location);
    }

    @Test
    public void eachCityAndNearMeOpenTheList() throws Exception {
        PuntosVentaActivity cities = Robolectric.setupActivity(PuntosVentaActivity.class);
        waitFor(() -> cities.findViewById(R.id.container) != null);
        ViewGroup container = (ViewGroup) cities.findViewById(R.id.container);
        // Three city rows are expected. Row 1 must start the list with flag 2 and its city name as
        // the title, and near-me must pass flag 0.
        assertEquals(3, container.getChildCount());
        container.getChildAt(1).findViewById(R.id.button_location).performClick();
        Intent intent = started(cities, PuntosVentaListActivity.class);
        assertEquals(2, intent.getIntExtra("flag", -1));
        assertEquals("Ciudad del Este", intent.getStringExtra("title"));
        cities.findViewById(R.id.button_nearme).performClick();
        assertEquals(0, started(cities, PuntosVentaListActivity.class).getIntExtra("flag", -1));
    }

    @Test
    public void cityListShowsItsVenuesAndOpensTheirMap() throws Exception {
        PuntosVentaListActivity venues = list(1);
        waitFor(() -> venues.getListAdapter() != null);
        shadowOf(venues.getListView()).populateItems();
        assertEquals(3, venues.getListView().getChildCount());
        View third = venues.getListView().getChildAt(2);
        assertEquals("|Boletería Centro|Local 12|Palma 450, Asunción|021 555 1000|Lun a Vie 9:00 a 19:00",
                texts(venues.getListView().getChildAt(0)));
        // The third venue has no local, so its txt_local row is GONE.
        assertEquals(View.GONE, third.findViewById(R.id.txt_local).getVisibility());
        third.findViewById(R.id.map_button).performClick();
        Intent map = started(venues, PuntosVentaMapActivity.class);
        assertEquals(-25.296, map.getDoubleExtra("lat", 0), 0);
        assertEquals(-57.614, map.getDoubleExtra("lon", 0), 0);
    }

    @Test
    public void nearMeWaitsForAnAccurateFixThenListsTheNearestFirst() throws Exception {
        // An activity built without a flag and then destroyed must leave no location listener
        // registered.
        Robolectric.buildActivity(PuntosVentaListActivity.class, new Intent().putExtra("title", "x")).setup().destroy();
        assertEquals(0, gps.getLocationUpdateListeners().size());
        PuntosVentaListActivity venues = list(0);
        // A fix with 120 m accuracy is not accepted. The listener stays registered and the dialog
        // keeps showing.
        fix(-25.20, 120, 1);
        waitFor(() -> true);
        assertEquals(1, gps.getLocationUpdateListeners().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A 30 m fix three seconds later is accepted. The listener is removed, and item 0 of the
        // adapter is the nearest venue.
        fix(-25.29, 30, 4);
        waitFor(() -> venues.getListAdapter() != null);
        assertEquals(0, gps.getLocationUpdateListeners().size());
        assertEquals("Sede del Club", ((JSONObject) venues.getListAdapter().getItem(0)).getString("name"));
    }

    @Test
    public void nearMeWithoutProvidersOrLosingOneShowsTheLocationAlert() throws Exception {
        String message = "No podemos determinar tu ubicación debido a que no tienes conexión a internet, o bien tu GPS esta desactivado.";
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false); // network is off by default
        list(0);
        assertEquals(message, takeAlert());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Disabling GPS after the list has started listening gives the same alert and leaves no
        // listener registered.
        list(0);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(message, takeAlert());
        assertEquals(0, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void mapCentersOnTheVenueWithAMarker() {
        Intent intent = new Intent().putExtra("lat", -25.296).putExtra("lon", -57.614);
        // The map must center on the extras' coordinates at zoom 14, with one marker titled "Punto
        // de venta" at the same spot and my-location enabled.
        PuntosVentaMapActivity activity = Robolectric.buildActivity(PuntosVentaMapActivity.class, intent).setup().get();
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals("lat/lng: (-25.296,-57.614)", String.valueOf(map.getCameraTarget()));
        assertEquals(14, map.getCameraZoom(), 0);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Punto de venta", map.getMarkers().get(0).getTitle());
        assertEquals("lat/lng: (-25.296,-57.614)", String.valueOf(map.getMarkers().get(0).getPosition()));
        assertTrue(map.isMyLocationEnabled());
    }
}
