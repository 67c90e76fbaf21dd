package com.google.android.gms.ads;

/** Stand-in for an AdMob banner size. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    private AdSize(int width, int height) {
    }
}
