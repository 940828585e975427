/*
 * Stand-in for the Facebook SDK (a sign-in service): the token a Facebook login gives.
 */
package com.facebook;

public final class AccessToken {
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
