package com.facebook;

/** Stand-in for a Facebook access token: whose it is, for the "me" request. */
public final class AccessToken {
    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
