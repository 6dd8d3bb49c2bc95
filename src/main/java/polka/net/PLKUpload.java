package polka.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.EventListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * POSTs the bytes of a file to a full URL; the listener learns whether the server answered 2xx.
 */
public class PLKUpload extends AsyncTask<Void, Void, Boolean>
{

    /* Public Types
    -------------------------------------------------- */

    public interface Listener extends EventListener
    {

        public void uploadDidComplete( boolean result );

    }


/* Private Properties
-------------------------------------------------- */

    private String          desturl;
    private String          filepath;
    private Listener        listener = null;


/* Constructor
-------------------------------------------------- */

    public PLKUpload( String _desturl, String _filepath, Listener _listener )
    {

        this.desturl        = _desturl;
        this.filepath       = _filepath;
        this.listener       = _listener;

    }

    /**
     * A missing file or a refused connection ends in the catch and counts as not uploaded.
     */
    @Override
    protected Boolean doInBackground( Void... p )
    {

        Log.d( "polka.net.PLKUpload", "URL: " + this.desturl + " FILE: " + this.filepath );

        try
        {

            HttpPost post = new HttpPost( this.desturl );
            post.setEntity( new FileEntity( new File( this.filepath ), "application/octet-stream" ) );

            HttpResponse httpResponse = new DefaultHttpClient().execute( post );
            int code = httpResponse.getStatusLine().getStatusCode();

            return( code >= 200 && code < 300 );

        }
        catch( Exception e )
        {

            e.printStackTrace();

        }

        return( false );

    }

    @Override
    protected void onPostExecute( Boolean result )
    {

        if( this.listener != null )
        {

            this.listener.uploadDidComplete( result );

        }

    }

}
