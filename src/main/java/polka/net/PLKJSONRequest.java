/*
 * Sends a POST request on a background thread and hands the reply, parsed as a JSON object, to a
 * listener on the main thread. The full URL is the shared PLKRequest.PLKRequestPrefixURL followed
 * by the given path, and form fields are URL-encoded into the body when supplied. doInBackground
 * stores the parsed object in response, and onPostExecute passes it to the listener. Any network,
 * read or parse failure leaves response null, so the listener receives null rather than an error.
 * As with any AsyncTask, each instance can be executed only once.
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
import org.json.JSONException;
import org.json.JSONObject;

public class PLKJSONRequest extends AsyncTask<Void, Void, Void>
{

    /* Public Types
    -------------------------------------------------- */

    public interface Listener extends EventListener
    {

        public void onComplete( JSONObject response );

    }


/* Private Properties
-------------------------------------------------- */

    private String          url;
    /**
     * Form fields for the body; when null, the POST is sent with no body.
     */
    private List<NameValuePair> postData;
    private Listener        listener = null;
    /**
     * Written on the worker thread and read in onPostExecute. AsyncTask orders those two steps, so
     * the listener sees the finished value.
     */
    private JSONObject      response = null;


/* Constructor
-------------------------------------------------- */

    public PLKJSONRequest( String _url )
    {

        this.url            = _url;
        this.postData       = null;
        this.listener       = null;

    }
    public PLKJSONRequest( String _url, List<NameValuePair> _post )
    {

        this.url            = _url;
        this.postData       = _post;
        this.listener       = null;

    }
    public PLKJSONRequest( String _url, Listener _listener )
    {

        this.url            = _url;
        this.postData       = null;
        this.listener       = _listener;

    }
    public PLKJSONRequest( String _url, List<NameValuePair> _post, Listener _listener )
    {

        this.url            = _url;
        this.postData       = _post;
        this.listener       = _listener;

    }

    /**
     * Builds and starts a task in one call. The caller gets no handle on it, so the listener is
     * the only way to see the result.
     */
    public static void request( String _url, List<NameValuePair> _post, Listener _listener )
    {

        PLKJSONRequest request = new PLKJSONRequest( _url, _post, _listener );

        request.execute();

    }
    public static void request( String _url, List<NameValuePair> _post )
    {

        PLKJSONRequest request = new PLKJSONRequest( _url, _post );

        request.execute();

    }
    public static void request( String _url, Listener _listener )
    {

        PLKJSONRequest request = new PLKJSONRequest( _url, _listener );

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


        // The prefix is a static field of PLKRequest shared by both request types. It is read when
        // the task runs, so with an empty prefix the given url must be absolute.
        url_complete = PLKRequest.PLKRequestPrefixURL + this.url;

        Log.d( "polka.net.PLKRequest", "URL: " + url_complete );


        try
        {

            DefaultHttpClient       httpClient      = new DefaultHttpClient();
            HttpParams              httpParameters  = new BasicHttpParams();
            // The request fails with an IOException after 15 seconds without a connection, or
            // after 30 seconds without data while reading.
            int                     timeoutConnection = 15000;
            int                     timeoutSocket   = 30000;


            HttpConnectionParams.setConnectionTimeout( httpParameters, timeoutConnection );
            HttpConnectionParams.setSoTimeout( httpParameters, timeoutSocket );

            // A POST is sent even without form data.
            HttpPost post = new HttpPost( url_complete );
            post.setParams(httpParameters);

            if( this.postData != null )
            {

                post.setEntity( new UrlEncodedFormEntity( this.postData ) );

            }

            HttpResponse httpResponse = httpClient.execute(post);
            HttpEntity httpEntity = httpResponse.getEntity();

            InputStream is = httpEntity.getContent();
            BufferedReader reader = new BufferedReader( new InputStreamReader( is, "utf-8" ), 8 );
            StringBuilder sb = new StringBuilder();

            String line = null;
            while( ( line = reader.readLine() ) != null )
            {

                // Line breaks are normalised to \n, and one is added after the last line;
                // JSONObject ignores it as trailing whitespace.
                sb.append(line + "\n");

            }

            is.close();
            String json = sb.toString();

            Log.d( "-- PLKJSONRequest --", "RESPONSE: " + json );

            // A body that is not a single JSON object, such as an array or an empty reply, throws
            // JSONException and leaves response null.
            this.response = new JSONObject( json );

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
        catch( JSONException e )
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

        // This runs on the main thread. Exceptions thrown by the listener are caught and printed
        // here, not passed on to the caller.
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
