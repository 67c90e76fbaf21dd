package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google sign-in: the sign-in screen is SignInHubActivity, and its answer the result. */
public final class GoogleSignInApi {
    /** Google's status code for a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent().setClassName("pt.aldalor.talhodaesquina", SignInHubActivity.class.getName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Any answer without an email counts as cancelled, whereas Google's result can also carry
        // other failure codes.
        if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_EMAIL) == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_NAME),
                data.getStringExtra(SignInHubActivity.EXTRA_EMAIL), null), new Status(0));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
