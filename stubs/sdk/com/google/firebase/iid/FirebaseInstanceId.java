/*
 * Each addOnSuccessListener call reads or makes a random UUID in the activity's preferences and
 * posts it as the token, whereas real Firebase gets tokens from its servers.
 */
package com.google.firebase.iid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase instance id (Firebase can't be reached here): the id is made on the
 * device once and kept in its preferences; it is the push token too.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super InstanceIdResult> listener) {
                SharedPreferences preferences = activity.getSharedPreferences("com.google.firebase.iid", Activity.MODE_PRIVATE);
                String id = preferences.getString("id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    preferences.edit().putString("id", id).apply();
                }
                final String token = id;
                InstanceIdResult result = new InstanceIdResult() {
                    @Override
                    public String getToken() {
                        return token;
                    }
                };
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
                return this;
            }
        };
    }
}
