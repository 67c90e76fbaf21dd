package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the card payment (billing can't be reached here): confirming a payment intent
 * answers unpaid, with an error. Only test code sets paid, to confirm it.
 */
public class Stripe {
    /** Set by tests only. */
    public static boolean paid = false;

    public interface PaymentResultCallback {
        void onSuccess(String paymentIntentId);

        void onError(Exception e);
    }

    public Stripe(Context context) {
    }

    public void confirmPayment(final String paymentIntentId, final PaymentResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) callback.onSuccess(paymentIntentId);
            else callback.onError(new Exception("The card payment " + paymentIntentId + " was not confirmed"));
        });
    }
}
