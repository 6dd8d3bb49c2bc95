/*
 * Sends a POST request on a background thread and delivers the response body as a string to a
 * listener on the main thread. The full URL is PLKRequestPrefixURL followed by the given path, and
 * form fields are URL-encoded into the body when supplied. doInBackground stores the text in
 * response, and onPostExecute hands it to the listener. Any failure leaves response null, which
 * the listener receives in place of an error. The static request methods create and execute a task
 * in one call.
 */
package polka.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PLKRequest extends AsyncTask<Void, Void, Void>
{

    /* Public Types
    -------------------------------------------------- */

    public interface Listener extends EventListener
    {

        public void onComplete( String response );

    }


/* Public Constants
-------------------------------------------------- */

    public static String PLKRequestPrefixURL = "";


/* Private Properties
-------------------------------------------------- */

    private String          url;
    /**
     * Form fields for the body; when null, the POST is sent with no body.
     */
    private List<NameValuePair> postData;
    private Listener        listener = null;
    /**
     * Raw body text, or null when connecting, sending or reading failed.
     */
    private String          response = null;


/* Constructor
-------------------------------------------------- */

    public PLKRequest( String _url )
    {

        this.url            = _url;
        this.postData       = null;
        this.listener       = null;

    }
    public PLKRequest( String _url, List<NameValuePair> _post )
    {

        this.url            = _url;
        this.postData       = _post;
        this.listener       = null;

    }
    public PLKRequest( String _url, Listener _listener )
    {

        this.url            = _url;
        this.postData       = null;
        this.listener       = _listener;

    }
    public PLKRequest( String _url, List<NameValuePair> _post, Listener _listener )
    {

        this.url            = _url;
        this.postData       = _post;
        this.listener       = _listener;

    }

    /**
     * Creates and executes a task in one call. Nothing is returned, so results are seen only
     * through the listener.
     */
    public static void request( String _url, List<NameValuePair> _post, Listener _listener )
    {

        PLKRequest request = new PLKRequest( _url, _post, _listener );

        request.execute();

    }
    public static void request( String _url, List<NameValuePair> _post )
    {

        PLKRequest request = new PLKRequest( _url, _post );

        request.execute();

    }
    public static void request( String _url, Listener _listener )
    {

        PLKRequest request = new PLKRequest( _url, _listener );

        request.execute();

    }
    public static void request( String _url )
    {

        PLKRequest request = new PLKRequest( _url );

        request.execute();

    }

    @Override
    protected Void doInBackground(Void... p )
    {

        String  	url_complete;


        // The prefix is public and mutable and is read when the background step runs, not when the
        // task is created. A change made after execute can therefore still affect a pending
        // request.
        url_complete = PLKRequestPrefixURL + this.url;

        Log.d( "polka.net.PLKRequest", "URL: " + url_complete );


        try
        {

            DefaultHttpClient       httpClient      = new DefaultHttpClient();
            HttpParams              httpParameters  = new BasicHttpParams();
            // The request gives up with an IOException after 15 seconds without a connection, or
            // after 30 seconds without data while reading.
            int                     timeoutConnection = 15000;
            int                     timeoutSocket   = 30000;


            HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );
            HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );

            HttpPost post = new HttpPost( url_complete );
            post.setParams(httpParameters);

            if( this.postData != null )
            {

                post.setEntity( new UrlEncodedFormEntity( this.postData ) );

            }

            // The body is read whatever the status code, so the text of an error page reaches the
            // listener like a normal reply.
            HttpResponse httpResponse = httpClient.execute(post);
            HttpEntity httpEntity = httpResponse.getEntity();

            InputStream is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader( new InputStreamReader( is, "utf-8" ), 8 );
            StringBuilder sb = new StringBuilder();

            String line = null;
            while( ( line = reader.readLine() ) != null )
            {

                // Line breaks are normalised to \n, and one is added after the last line, so an
                // empty body yields an empty string and a one-line body ends in \n.
                sb.append(line + "\n");

            }

            is.close();
            this.response = sb.toString();

        }
        catch( UnsupportedEncodingException e )
        {

            e.printStackTrace();

        }
        catch( ClientProtocolException e )
        {

            e.printStackTrace();

        }
        catch( IOException e )
        {

            e.printStackTrace();

        }
        catch( Exception e )
        {

            e.printStackTrace();

        }


        return( null );

    }

    @Override
    protected void onPostExecute( Void p )
    {

        // This runs on the main thread. Exceptions thrown by the listener are caught and printed,
        // not passed to the caller.
        if( this.listener != null )
        {

            try
            {

                listener.onComplete( this.response );

            }
            catch( Exception e )
            {

                e.printStackTrace();

            }

        }


    }


}
