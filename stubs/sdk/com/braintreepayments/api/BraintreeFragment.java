package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

/** Stand-in for Braintree's payment client, bound to the activity that listens for its results. */
public class BraintreeFragment {
    final Activity activity;
    final String authorization;

    private BraintreeFragment(Activity activity, String authorization) {
        this.activity = activity;
        this.authorization = authorization;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) {
        // Braintree accepts any activity and checks the authorization; this stub demands both
        // listeners and never checks authorization.
        if (!(activity instanceof PaymentMethodNonceCreatedListener) || !(activity instanceof BraintreeErrorListener)) {
            throw new IllegalArgumentException("The activity must listen for nonces and errors");
        }
        return new BraintreeFragment(activity, authorization);
    }
}
