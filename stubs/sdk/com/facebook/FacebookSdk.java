package com.facebook;

/** Stand-in for the Facebook SDK: tells its login screen's request code. */
public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return (requestCode & 0xffff) == 64206;
    }
}
