package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

/**
 * Stand-in for Braintree's PayPal payment (billing can't be reached here): it answers unpaid,
 * with an error. Only test code sets paid, to get a nonce instead.
 */
public final class PayPal {
    /** Set by tests only. */
    public static boolean paid = false;

    private PayPal() {
    }

    public static void requestOneTimePayment(final BraintreeFragment fragment, final PayPalRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid && fragment.authorization != null && !fragment.authorization.isEmpty()) {
                ((PaymentMethodNonceCreatedListener) fragment.activity).onPaymentMethodNonceCreated(new PaymentMethodNonce("paypal-" + UUID.randomUUID()));
            } else {
                ((BraintreeErrorListener) fragment.activity).onError(new Exception("PayPal payment of " + request.getAmount() + " not completed"));
            }
        });
    }
}
