/*
 * Holds only name, email and photo; the Play services class also has getId and getIdToken.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for a Google account that signed in. */
public final class GoogleSignInAccount {
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String displayName, String email, Uri photoUrl) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
