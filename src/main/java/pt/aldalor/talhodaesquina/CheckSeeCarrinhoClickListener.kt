/*
 * On click, shows a progress dialog and fetches the delivery fee, then stores it in shippingFee
 * and rebuilds the shopping cart.
 */
package pt.aldalor.talhodaesquina

import android.view.View

import pt.aldalor.backend.services.Listener

class CheckSeeCarrinhoClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val p = Utils.progressDialog(activity)
        p.show()
        App.getInstance().backOffice.getProductDeliveryFee(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                p.dismiss()
                // The cast throws if the reply is null or not a Float.
                activity.shippingFee = response as Float
                activity.setUpCarrinhoCompras()
            }
        })
    }

}
