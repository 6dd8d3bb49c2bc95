/*
 * Wraps the platform LocationManager to deliver location fixes to a Listener. startUsingGPS checks
 * which providers are enabled, picks one according to gpsMode, registers this object for updates
 * and returns that provider's last known fix, which may be null. Later fixes arrive through
 * onLocationChanged, which stores them and forwards them to the listener; getLatitude and
 * getLongitude read the stored fix. Failures are reported as error codes through
 * gpsListenerDidFailWithError rather than thrown. Updates keep arriving until stopUsingGPS
 * unregisters this object and clears the stored fix.
 */
package polka.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class PLKGPSListener extends Service implements LocationListener
{


    /* Public Types
    -------------------------------------------------- */

    public interface Listener
    {

        void gpsListenerDidUpdateLocation(Location location);
        void gpsListenerDidFailWithError(int errorCode);

    }

    /* Public Constants
    -------------------------------------------------- */

    public static final int GPSErrorUnknown              = 1;
    /**
     * Error codes for gpsListenerDidFailWithError. Unknown is sent for any exception in
     * startUsingGPS. No network is sent when the provider the mode needs is disabled. Provider
     * disabled comes from onProviderDisabled.
     */
    public static final int GPSErrorNoNetwork            = 2;
    public static final int GPSErrorProviderDisabled     = 3;

    /**
     * Values for gpsMode. GPS uses only the GPS provider and network only the network provider.
     * Any other value, including both, prefers GPS and falls back to network.
     */
    public static final int GPSModeGps 										= 1;
    public static final int GPSModeNetwork 										= 2;
    public static final int GPSModeBoth 										= 3;



    /* Private Constants
    -------------------------------------------------- */

    private static final long               MIN_DISTANCE_CHANGE_FOR_UPDATES = 3;
    /**
     * Thresholds passed to requestLocationUpdates: at least 1000 ms between updates and at least 3
     * metres of movement.
     */
    private static final long               MIN_TIME_BW_UPDATES             = 1000;


    /* Private Properties
    -------------------------------------------------- */

    private final Context mContext;

    // provider selection mode
    int gpsMode 						     			= GPSModeGps;

    // flag for GPS status
    boolean isGPSEnabled            = false;

    // flag for network status
    boolean isNetworkEnabled        = false;

    // flag for whether any location provider is available
    boolean canGetLocation          = false;

    /**
     * Most recent fix, from getLastKnownLocation or onLocationChanged. It is null until a fix is
     * known and becomes null again after stopUsingGPS.
     */
    Location location;
    /**
     * Cached coordinates, 0.0 until a fix is read. They keep their last value after the fix is
     * cleared.
     */
    double latitude;
    double longitude;

    // Declaring a Location Manager
    protected LocationManager locationManager;

    // Listener Reference
    public Listener listener              = null;

    /* Constructor
     -------------------------------------------------- */

    public PLKGPSListener( Context context )
    {
        this.mContext = context;
        listener = null;
    }
    public PLKGPSListener( Context context, Listener _listener )
    {
        this.mContext = context;
        listener = _listener;
    }

    public Location startUsingGPS()
    {

        try
        {

            // The manager is fetched again on each start, so the object can be started again after
            // stopUsingGPS.
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, the error is reported and the method returns whatever fix
            // is already stored, or null.
            if (!isGPSEnabled && !isNetworkEnabled)
            {
                // no network provider is enabled
                if( listener != null )
                {
                    listener.gpsListenerDidFailWithError(GPSErrorNoNetwork);
                }
            }
            else
            {

                // This is set once either provider is enabled, even when the mode's own provider
                // turns out to be disabled below. Nothing here resets it to false.
                this.canGetLocation = true;

                if( gpsMode == GPSModeGps )
                {

                    if (isGPSEnabled)
                    {

                        locationModeGPS();

                    }
                    else
                    {
                        if( listener != null )
                        {
                            listener.gpsListenerDidFailWithError(GPSErrorNoNetwork);
                        }
                    }

                }
                else if( gpsMode == GPSModeNetwork )
                {

                    if (isNetworkEnabled)
                    {

                        locationModeNetwork();

                    }
                    else
                    {
                        // no network provider is enabled
                        if( listener != null )
                        {
                            listener.gpsListenerDidFailWithError(GPSErrorNoNetwork);
                        }
                    }

                }
                else
                {

                    // Reached for any mode other than GPS or network; GPS wins when both providers
                    // are enabled.
                    if (isGPSEnabled)
                    {

                        locationModeGPS();

                    }
                    else if (isNetworkEnabled)
                    {

                        locationModeNetwork();

                    }
                    else
                    {

                        // no network provider is enabled
                        if( listener != null )
                        {
                            listener.gpsListenerDidFailWithError(GPSErrorNoNetwork);
                        }

                    }

                }

            }



        }
        catch (Exception e)
        {



            // Exceptions are reported as GPSErrorUnknown rather than propagated. This includes the
            // SecurityException that requesting updates throws when location permission is
            // missing.
            e.printStackTrace();
            if( listener != null )
            {
                listener.gpsListenerDidFailWithError(GPSErrorUnknown);
            }

        }

        // The returned fix is the last known one and may be stale or null; fresh fixes come only
        // through the listener.
        return( this.location );

    }

    private void locationModeGPS()
    {

        Log.d("cc.polka.PLKGPSListener", "GPS isGPSEnabled");
        // Registration happens only while no fix is stored, which holds before the first fix and
        // after stopUsingGPS. A start while a fix is held therefore adds no second registration.
        if (location == null)
        {
            // This overload delivers updates through the calling thread's Looper, so startUsingGPS
            // must run on a thread that has one, such as the main thread.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            Log.d("cc.polka.PLKGPSListener", "GPS Enabled");
            if (locationManager != null)
            {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null)
                {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
            }
        }

    }

    private void locationModeNetwork()
    {

        Log.d("cc.polka.PLKGPSListener", "NETWORK isNetworkEnabled");
        // Unlike the GPS path, this registers on every call, whether or not a fix is already
        // stored.
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                MIN_TIME_BW_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        if (locationManager != null)
        {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Log.d("cc.polka.PLKGPSListener", "NETWORK Enabled");
            if (location != null)
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }

    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app; the fix is dropped so that a later
     * start registers again.
     * */
    public void stopUsingGPS()
    {

        if( locationManager != null )
        {

            locationManager.removeUpdates(this);
            location = null;

        }

    }

    /**
     * Function to get latitude
     * */
    public double getLatitude()
    {

        // Refreshes the cached value from the current fix when one exists. Otherwise it returns
        // the last cached value, or 0.0 if none was ever read.
        if( location != null )
        {

            latitude = location.getLatitude();

        }

        // return latitude
        return( latitude );

    }

    /**
     * Function to get longitude
     * */
    public double getLongitude()
    {

        // Same as getLatitude: the current fix wins, else the cached value or 0.0.
        if( location != null )
        {

            longitude = location.getLongitude();

        }

        // return longitude
        return( longitude );

    }

    /**
     * Function to check GPS/Network status
     * @return boolean
     * */
    public boolean canGetLocation()
    {

        return( this.canGetLocation );
    }


    @Override
    public void onLocationChanged( Location _location )
    {

        // Each update replaces the stored fix, so getLatitude and getLongitude reflect it from
        // then on.
        location = _location;

        if( listener != null )
        {
            listener.gpsListenerDidUpdateLocation( location );
        }

    }

    @Override
    public void onProviderDisabled( String provider )
    {

        // The provider name is not passed on, so the listener cannot tell which provider was
        // disabled.
        if( listener != null )
        {
            listener.gpsListenerDidFailWithError( GPSErrorProviderDisabled );
        }

    }

    @Override
    public void onProviderEnabled( String provider )
    {



    }

    @Override
    public void onStatusChanged( String provider, int status, Bundle extras )
    {



    }

    @Override
    public IBinder onBind( Intent arg0 )
    {

        // Returning null means the service cannot be bound; the object is created directly with a
        // context and used as a LocationListener.
        return( null );

    }

}
