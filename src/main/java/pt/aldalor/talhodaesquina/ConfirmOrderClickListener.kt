/*
 * Validates and submits the checkout form. Without a logged-in user (UserId -1) or a selected
 * address it only warns, and it blocks delivery method 0 to an address marked out of range.
 * Otherwise it fills the activity's shared order from the address, the notes field and
 * MainMenu.orderList, and works out the fee and total. It then fetches working hours and hands the
 * order to a DateTimerPickerDialog, kept as activity.hoursAlert.
 */
package pt.aldalor.talhodaesquina

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Toast

import kotlin.jvm.internal.Ref

import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.WorkingHours
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.lists.small_rows_list.DateTimerPickerDialog
import pt.aldalor.talhodaesquina.main_menu.MainMenu

class ConfirmOrderClickListener(private val activity: MainActivity, private val address : Address?, private val alertView: View,
                                private val totalPrice : Ref.FloatRef, private val alert : AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The login check is tested first, so a user who is neither logged in nor has an address
        // sees only the login toast.
        if(address == null || activity.preferences.getInt("UserId", -1) == -1){

            if (activity.preferences.getInt("UserId", -1) == -1) {
                Toast.makeText(activity, activity.resources.getString(R.string.needs_login), Toast.LENGTH_SHORT).show()
            }
            else {
                var warningDialog = AlertDialog.Builder(activity).create()!!
                warningDialog.setTitle(activity.resources.getString(R.string.warning))
                warningDialog.setMessage(activity.resources.getString(R.string.must_select_an_address))
                warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        warningDialog.dismiss()
                    }
                })
                warningDialog.show()
            }
        }
        else if(address.deliveryOutOfRange  && activity.order.deliveryMethod == 0){
            var warningDialog = AlertDialog.Builder(activity).create()!!
            warningDialog.setTitle(activity.resources.getString(R.string.warning))
            warningDialog.setMessage(activity.resources.getString(R.string.warning_message_address_out_of_bounds))
            warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    warningDialog.dismiss()
                }
            })
            warningDialog.show()
        }
        else {
            activity.order.addressId = address.id
            // The chosen address is used for both delivery and billing.
            activity.order.billingAddressId = address.id
            activity.order.appUserId = activity.preferences.getInt("UserId", -1)
            activity.order.currency = "EUR"
            activity.order.notes = alertView.findViewById<EditText>(R.id.additional_notes).text.toString()
            // A fresh list on each click keeps repeated taps from adding products twice.
            activity.order.products = ArrayList<Product>()
            for (pair: Pair<Int, Product> in MainMenu.orderList) {
                // Each orderList pair holds the quantity first; it is written onto the shared
                // Product object itself.
                pair.second.quantity = pair.first
                activity.order.products!!.add(pair.second)
            }
            if (activity.order.deliveryMethod == 0) {
                activity.order.deliveryFee = activity.shippingFee
                // The fee is taken back out of totalPrice and kept separately. For example, 25.5 −
                // 3.5 gives a total of 22.0, and Math.abs keeps the result non-negative.
                activity.order.total = Math.abs(totalPrice.element - activity.shippingFee)
            } else {
                activity.order.deliveryFee = 0f
                // Other delivery methods carry no fee and keep totalPrice unchanged.
                activity.order.total = totalPrice.element
            }
            // Every order built here is flagged as sandbox.
            activity.order.sandbox = true

            activity.progressDialog.show()

            App.getInstance().backOffice.getWorkingHours(object : Listener<Any> {
                override fun onResponse(workingHours: Any?) {
                    activity.progressDialog.dismiss()
                    // The checkout dialog closes on any reply, including the error case below.
                    alert.dismiss()
                    // Only a List reply opens the time picker; anything else shows the generic
                    // error toast.
                    if (workingHours is List<*>)
                        activity.hoursAlert = DateTimerPickerDialog(activity.order, activity.progressDialog, workingHours as List<WorkingHours>)
                    else
                        Toast.makeText(App.getInstance().mainActivity, activity.resources!!.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            })

        }

    }

}
