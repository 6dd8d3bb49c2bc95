/* Stand-in for the Facebook SDK 3: signs in the account set by setTestAccount or -Dfacebook.user.id; no network. */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static String testId;
    private static String testEmail;
    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    private Session() {
    }

    /**
     * Sets the account that sessions sign in; a null id clears it, and then the system properties
     * facebook.user.id and facebook.user.email are used.
     */
    public static synchronized void setTestAccount(String id, String email) {
        testId = id;
        testEmail = id == null ? null : email;
    }

    static synchronized String accountId() {
        return testId != null ? testId : System.getProperty("facebook.user.id");
    }

    static synchronized String accountEmail() {
        return testId != null ? testEmail : System.getProperty("facebook.user.email");
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, final StatusCallback callback) {
        final Session session = new Session();
        // Opens with no login UI and no network: allowLoginUI, permissions and the activity are
        // ignored, and the state depends only on whether an account is set, unlike the SDK.
        session.state = accountId() != null ? SessionState.OPENED : SessionState.CLOSED;
        setActiveSession(session);
        if (callback != null) {
            final SessionState state = session.state;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(session, state, null);
                }
            });
        }
        return session;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }
}
