package pt.aldalor.talhodaesquina.payments.stripe

import android.app.Activity
import android.os.Bundle
import com.google.gson.JsonObject
import com.stripe.android.Stripe
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App

/**
 * Pays by card: the back office makes the payment intent for the extras appUserId, total,
 * deliveryFee and currency, the card payment confirms it, and MainActivity creates the order
 * (or says the payment failed).
 */
class StripePayment : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        val json = JsonObject()
        json.addProperty("appUserId", extras.getInt("appUserId"))
        json.addProperty("total", extras.getFloat("total"))
        json.addProperty("deliveryFee", extras.getFloat("deliveryFee"))
        json.addProperty("currency", extras.getString("currency"))
        App.instance.backOffice.createPaymentIntent(Listener<Any> { intentId ->
            if (intentId is String) {
                Stripe(this).confirmPayment(intentId, object : Stripe.PaymentResultCallback {
                    override fun onSuccess(paymentIntentId: String) = done { App.instance.mainActivity.createProductOrder(paymentIntentId) }
                    override fun onError(e: Exception) = done { App.instance.mainActivity.stripePaymentIntentFailure() }
                })
            } else {
                done { App.instance.mainActivity.stripePaymentIntentFailure() }
            }
        }, json)
    }

    private fun done(result: () -> Unit) {
        result()
        finish()
    }
}
