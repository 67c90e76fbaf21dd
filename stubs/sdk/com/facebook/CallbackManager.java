package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK's hand-over of activity results to the login callback. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.ResultHandler();
        }
    }
}
