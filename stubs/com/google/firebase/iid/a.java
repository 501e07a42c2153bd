// Stand-in for Firebase's InstanceIdResult: the device's messaging token.
package com.google.firebase.iid;

public class a {

    private final String token;

    a(String token) {
        this.token = token;
    }

    /** The token. */
    public String a() {
        return token;
    }
}
