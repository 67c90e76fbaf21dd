package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google's sign-in screen: it answers at once with the account that the settings
 * google.signin.email and google.signin.name give (system properties), or cancels without one.
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty("google.signin.email");
        if (email == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email)
                    .putExtra(EXTRA_NAME, System.getProperty("google.signin.name", email)));
        }
        finish();
    }
}
