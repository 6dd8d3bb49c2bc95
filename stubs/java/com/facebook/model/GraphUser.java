/* Stand-in for the Facebook SDK 3: signs in the account set by setTestAccount or -Dfacebook.user.id; no network. */
package com.facebook.model;

public interface GraphUser {
    String getId();

    Object getProperty(String name);
}
