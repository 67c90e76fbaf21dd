package com.google.android.gms.tasks;

import android.app.Activity;

/** Stand-in for a Google Play services task whose result the activity computes. */
public abstract class Task<T> {
    public abstract Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener);
}
