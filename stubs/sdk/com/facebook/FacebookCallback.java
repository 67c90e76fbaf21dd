package com.facebook;

/** Stand-in for the callback of a Facebook login. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
