package com.braintreepayments.api.models;

/** Stand-in for a PayPal one-time payment request: the amount and its currency. */
public class PayPalRequest {
    private final String amount;
    private String currencyCode;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public String getAmount() {
        return amount;
    }
}
