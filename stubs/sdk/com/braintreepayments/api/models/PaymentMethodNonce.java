package com.braintreepayments.api.models;

/** Stand-in for the nonce of a paid Braintree payment. */
public class PaymentMethodNonce {
    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
