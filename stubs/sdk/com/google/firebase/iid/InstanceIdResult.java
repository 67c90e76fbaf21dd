package com.google.firebase.iid;

/** Stand-in for Firebase's instance id and push token. */
public interface InstanceIdResult {
    String getToken();
}
