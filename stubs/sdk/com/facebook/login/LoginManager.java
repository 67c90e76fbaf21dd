package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for Facebook login (Facebook can't be reached here): it opens the stand-in login
 * screen and hands its answer to the registered callback.
 */
public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final int LOGIN_REQUEST_CODE = 64206;
    private FacebookCallback<LoginResult> callback;
    private AccessToken current;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callbackManager is ignored; this one stored callback serves every CallbackManager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Permissions are ignored; the Facebook SDK passes them to its login screen.
        fragment.startActivityForResult(new Intent(fragment.requireContext(), FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        current = null;
    }

    /** The CallbackManager: gives the login screen's answer to the callback. */
    public static final class ResultHandler implements CallbackManager {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<LoginResult> callback = INSTANCE.callback;
            // The requestCode is never checked, so unlike the SDK any code is claimed once a
            // callback is registered.
            if (callback == null) return false;
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(FacebookActivity.EXTRA_ID) != null) {
                INSTANCE.current = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ID),
                        data.getStringExtra(FacebookActivity.EXTRA_NAME), data.getStringExtra(FacebookActivity.EXTRA_EMAIL));
                callback.onSuccess(new LoginResult(INSTANCE.current));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("CONNECTION_FAILURE"));
            }
            return true;
        }
    }
}
