package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Play services client: connecting succeeds at once. */
public class GoogleApiClient {
    private final List<ConnectionCallbacks> callbacks;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Calls each callback synchronously on the caller's thread with a null hint; Google's connect
     * returns first and calls back later.
     */
    public void connect() {
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
    }

    public void disconnect() {
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is not called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API and its options are ignored.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public <O> Builder addApi(Api<O> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
