package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for a Google Play services call's coming result: given on the main thread. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
