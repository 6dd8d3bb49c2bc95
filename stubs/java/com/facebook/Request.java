/* Stand-in for the Facebook SDK 3: signs in the account set by setTestAccount or -Dfacebook.user.id; no network. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    /** Posts to the main looper a call of the callback with the set account, or a null user. */
    public void executeAsync() {
        String id = Session.accountId();
        final GraphUser user = id == null ? null : new AccountUser(id, Session.accountEmail());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }

    private static class AccountUser implements GraphUser {

        private final String id;
        private final String email;

        AccountUser(String id, String email) {
            this.id = id;
            this.email = email;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Object getProperty(String name) {
            return "email".equals(name) ? email : null;
        }
    }
}
