/*
 * Checks PLKGPSListener with Robolectric's location manager. startUsingGPS must report
 * GPSErrorNoNetwork while the GPS provider is off, even when the network provider is on. With GPS
 * on, each fix reaches the listener as its latitude until stopUsingGPS, and a later start resumes
 * delivery. Errors and latitudes go into one events list, in order.
 */
package polka.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class PLKGPSListenerTest {

    private final List<Object> events = new ArrayList<Object>();

    private void fix(ShadowLocationManager manager, double lat, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        // Each fix gets a later elapsed time: 1, 5 and 9 seconds, stored as nanoseconds.
        location.setElapsedRealtimeNanos(seconds * 1000000000L);
        manager.simulateLocation(location);
        // Runs pending main-looper work, so the listener is called before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failsWithoutGpsElseReportsFixesUntilStopped() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        PLKGPSListener gps = new PLKGPSListener(app, new PLKGPSListener.Listener() {
            @Override
            public void gpsListenerDidUpdateLocation(Location location) {
                events.add(location.getLatitude());
            }

            @Override
            public void gpsListenerDidFailWithError(int errorCode) {
                events.add(errorCode);
            }
        });
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.startUsingGPS();
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider being on does not help: both starts fail the same way.
        gps.startUsingGPS();
        assertEquals(List.of(PLKGPSListener.GPSErrorNoNetwork, PLKGPSListener.GPSErrorNoNetwork), events);

        events.clear();
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.startUsingGPS();
        fix(manager, -25.3, 1);
        gps.stopUsingGPS();
        // A fix after stopUsingGPS must not be reported, so -26.0 is absent.
        fix(manager, -26.0, 5);
        assertEquals(List.of(-25.3), events);
        // Starting again on the same object after a stop delivers fixes again.
        gps.startUsingGPS();
        fix(manager, -27.0, 9);
        assertEquals(List.of(-25.3, -27.0), events);
    }
}
