/* Stand-in for the Facebook SDK 3: signs in the account set by setTestAccount or -Dfacebook.user.id; no network. */
package com.facebook;

public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
