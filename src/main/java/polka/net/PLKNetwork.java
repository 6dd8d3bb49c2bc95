/*
 * Checks internet access on a background thread and reports the result to a listener on the main
 * thread. isInternetConnected first asks the ConnectivityManager whether any network is connected.
 * Only then does it open an HTTP connection to PLKNetworkTestURL, and it answers true only when
 * that request returns status 200. The static isConnected method builds and starts one task per
 * call.
 */
package polka.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EventListener;

public class PLKNetwork extends AsyncTask<Void, Void, Void>
{

    /* Public Types
    -------------------------------------------------- */

    public interface Listener extends EventListener
    {

        public void onComplete(boolean connected);

    }


    /* Public Constants
    -------------------------------------------------- */

    public static String PLKNetworkTestURL = "http://google.com";


    /* Private Properties
    -------------------------------------------------- */

    private Context         context;
    /**
     * Set on the worker thread and read in onPostExecute; false until the check has run.
     */
    private boolean         isConnected;
    private Listener        listener = null;


    /* Constructor
    -------------------------------------------------- */

    public PLKNetwork( Context _context, Listener _listener )
    {

        this.context            = _context;
        this.listener           = _listener;

    }

    /**
     * The name reads like a query, but the method returns nothing; the answer comes later through
     * the listener.
     */
    public static void isConnected( Context _context, Listener _listener )
    {

        PLKNetwork instance = new PLKNetwork( _context, _listener );

        instance.execute();

    }

    @Override
    protected Void doInBackground(Void... p )
    {

        this.isConnected = isInternetConnected();


        return( null );

    }

    @Override
    protected void onPostExecute( Void p )
    {

        if( this.listener != null )
        {

            try
            {

                // This runs on the main thread. A throwing listener is caught, so its exception
                // goes no further.
                listener.onComplete( this.isConnected );

            }
            catch( Exception e )
            {

                e.printStackTrace();

            }

        }

    }

    /**
     * Walks every network the ConnectivityManager reports and returns true at the first one in the
     * CONNECTED state. With no manager or no networks, it returns false. This shows only that a
     * link exists, not that the internet is reachable.
     */
    private boolean isNetworksAvailable()
    {

        ConnectivityManager     mConnMgr;
        NetworkInfo[]             mNetInfo;

        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (mConnMgr != null)
        {

            mNetInfo = mConnMgr.getAllNetworkInfo();

            if (mNetInfo != null)
            {

                for (int i = 0; i < mNetInfo.length; i++)
                {

                    if (mNetInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    {

                        return( true );

                    }

                }

            }

        }

        return( false );

    }

    private boolean isInternetConnected()
    {

        if( isNetworksAvailable() )
        {

            HttpURLConnection mURLConnection;

            try
            {

                mURLConnection = (HttpURLConnection)(new URL( PLKNetworkTestURL ).openConnection());
                mURLConnection.setRequestProperty("User-Agent", "ConnectionTest");
                mURLConnection.setRequestProperty("Connection", "close");
                // Two seconds each for connecting and reading keep the check short. A timeout
                // throws an IOException, and the method then returns false.
                mURLConnection.setConnectTimeout(2000);
                mURLConnection.setReadTimeout(2000);
                mURLConnection.connect();

                // Any status other than 200, such as a server error, counts as not connected.
                return( mURLConnection.getResponseCode() == 200 );

            }
            catch( IOException ioe )
            {

                Log.e("cc.polka.net.PLKNetwork", "Exception occured while checking for Internet connection: ", ioe);

            }


        }
        else
        {

            Log.e("cc.polka.net.PLKNetwork", "Not connected to WiFi/Mobile and no Internet available.");

        }

        return( false );

    }


}
