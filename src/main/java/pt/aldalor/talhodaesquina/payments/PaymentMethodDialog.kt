/*
 * Building this object at once shows a dialog for choosing how to pay for the order, either PayPal
 * or Stripe. Closing it without a choice, by any means, reopens the date-time picker it was given.
 * Picking a method shows the progress dialog and starts that payment. It then closes the chooser
 * with forcedDismiss set first, so the picker is not reopened.
 */
package pt.aldalor.talhodaesquina.payments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat.startActivity

import pt.aldalor.backend.database.tables.Order
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.payments.paypal.PaypalPayment
import pt.aldalor.talhodaesquina.payments.stripe.StripePayment

class PaymentMethodDialog(val order : Order, val datetimepicker: AlertDialog){

    lateinit var alert : AlertDialog
    /**
     * False when the user closes the chooser. It is true only after a payment method has been
     * picked, which stops the picker from reopening.
     */
    var forcedDismiss  = false


    init {
        val inflater = App.instance.mainActivity.layoutInflater
        val view  = inflater.inflate(R.layout.paymentpicker_layout, null /*root*/)

        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(view)

        alert = builder.create()

        //
        // BUTTONS LISTENERS
        //
        val closeBtn = view.findViewById<ImageView>(R.id.close_btn)
        closeBtn.setOnClickListener{
            alert.dismiss()
        }

        // This runs on every dismissal, whether from the close button, back or an outside tap. The
        // flag is what tells a cancel apart from a chosen payment.
        alert.setOnDismissListener {
            if(!forcedDismiss)
                datetimepicker.show()
        }

        
        //
        // SECTION: PAYPAL
        //
        val paypalBtn = view.findViewById<LinearLayout>(R.id.paypal_btn)
        paypalBtn.setOnClickListener{
            App.instance.mainActivity.progressDialog.show()
            PaypalPayment(order)
            dismissAlert()
        }


        //
        // SECTION: STRIPE
        //
        val stripeBtn = view.findViewById<LinearLayout>(R.id.stripe_btn)
        stripeBtn.setOnClickListener{
            App.instance.mainActivity.progressDialog.show()
            val stripeIntent = Intent(App.instance.mainActivity, StripePayment::class.java)

            // BUNDLE DATA
            val bun = Bundle()
            // Only these four order fields reach the Stripe activity as extras, under these exact
            // keys.
            bun.putInt("appUserId", order.appUserId)
            bun.putFloat("total", order.total)
            bun.putFloat("deliveryFee", order.deliveryFee)
            bun.putString("currency", order.currency)

            stripeIntent.putExtras(bun)

            startActivity(App.instance.mainActivity, stripeIntent, null)
            dismissAlert()
        }


        //
        // ALERT DIALOG
        //
        alert.show()
    }


    private fun dismissAlert(){
        // The flag is set before dismiss so that the dismiss listener finds it true and leaves the
        // picker closed.
        forcedDismiss = true
        alert.dismiss()
    }
}
