package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Facebook's login screen: it answers at once with the account that the settings
 * facebook.login.id, facebook.login.name and facebook.login.email give (system properties), or
 * cancels without one.
 */
public class FacebookActivity extends Activity {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = System.getProperty("facebook.login.id");
        if (id == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, System.getProperty("facebook.login.name", id))
                    .putExtra(EXTRA_EMAIL, System.getProperty("facebook.login.email")));
        }
        finish();
    }
}
