package pt.aldalor.talhodaesquina.payments.paypal

import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.models.PayPalRequest
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App

/**
 * Pays the order with PayPal: the back office gives the client token of the order's environment,
 * Braintree takes the payment of the total with the delivery fee, and its nonce or error reaches
 * MainActivity's listeners.
 */
class PaypalPayment(order: Order) {
    init {
        App.instance.backOffice.getClientToken(Listener<Any> { token ->
            val activity = App.instance.mainActivity
            if (token is String) {
                PayPal.requestOneTimePayment(BraintreeFragment.newInstance(activity, token),
                    PayPalRequest((order.total + order.deliveryFee).toString()).currencyCode(order.currency))
            } else {
                activity.onError(Exception("No PayPal client token"))
            }
        }, order.sandbox)
    }
}
