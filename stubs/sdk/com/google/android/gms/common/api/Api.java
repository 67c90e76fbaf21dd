package com.google.android.gms.common.api;

/** Stand-in for a Google Play services API a client can add. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
