/*
 * Runs each upload job sent as an intent whose extras carry a destination URL, a file path and an
 * object string, by starting a PLKUpload for it. When that upload reports back, a NOTIFICATION
 * broadcast is sent with the path, the object and the success flag. Values for each job are
 * captured in final locals, so a later intent cannot change an earlier job's broadcast.
 */
package polka.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import polka.net.PLKUpload;

public class PLKUploader extends IntentService implements PLKUpload.Listener {
    private static final String LOG_TAG = "polka.services.PLKUploader";

    public static final String NOTIFICATION = "polka.services.PLKUploader.NOTIFICATION";
    public static final String DESTURL = "polka.services.PLKUploader.DESTURL";
    public static final String FILEPATH = "polka.services.PLKUploader.FILEPATH";
    public static final String OBJECT = "polka.services.PLKUploader.OBJECT";
    public static final String UPLOADED = "polka.services.PLKUploader.UPLOADED";

    private String _desturl;
    private String _filepath;
    private String _object;

    public PLKUploader(String name) {
        super(name);
    }

    /**
     * Android creates the service through this no-argument constructor, which names the worker
     * thread after LOG_TAG.
     */
    public PLKUploader() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d(LOG_TAG, "PLKUploader :: onHandleIntent");

        // Fields are overwritten by each intent, so each upload keeps its own path and object for
        // its broadcast.
        _desturl = workIntent.getStringExtra(DESTURL);
        _filepath = workIntent.getStringExtra(FILEPATH);
        _object = workIntent.getStringExtra(OBJECT);
        // The anonymous listener reads these copies rather than the fields, which the next intent
        // may overwrite before this upload reports back.
        final String filepath = _filepath;
        final String object = _object;

        PLKUpload uploader = new PLKUpload(
                _desturl,
                _filepath,
                new PLKUpload.Listener() {
                    @Override
                    public void uploadDidComplete(boolean result) {
                        publishResults(result, filepath, object);
                    }
                });
        // The upload finishes by calling back this job's listener.
        uploader.execute();
    }

    public String getDesturl() {
        return _desturl;
    }

    public String getFilepath() {
        return _filepath;
    }

    public String getObject() {
        return _object;
    }

    /**
     * Reports the fields, which hold the values of the most recently handled intent and not
     * necessarily those of the upload that finished.
     */
    protected void publishResults(boolean result) {
        publishResults(result, _filepath, _object);
    }

    /**
     * Receivers read the FILEPATH, OBJECT and UPLOADED extras. Path and object are null when the
     * job's intent lacked them.
     */
    protected void publishResults(boolean result, String filepath, String object) {
        Log.d(LOG_TAG, "PLKUploader :: upload completed");
        Intent intent = new Intent(PLKUploader.NOTIFICATION);
        intent.putExtra(PLKUploader.FILEPATH, filepath);
        intent.putExtra(PLKUploader.OBJECT, object);
        intent.putExtra(PLKUploader.UPLOADED, result);
        sendBroadcast(intent);
    }

    /**
     * onHandleIntent passes its own anonymous listener, so this path runs only if some other code
     * registers the service itself.
     */
    @Override
    public void uploadDidComplete(boolean result) {
        publishResults(result);
    }
}
