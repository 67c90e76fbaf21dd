/*
 * Builds and shows an address form dialog as soon as the class is constructed. It edits the given
 * address when one is passed and creates a new one when it is null. A local isPrimary flag starts
 * from the address and is toggled by the primary row, then copied onto the address on submit.
 * Editing sends updateUserAddress and closes at once. Creating shows a progress dialog, calls
 * addUserAddress and reloads the user's addresses into MainMenu.addressList before closing. Each
 * dismissal calls the main activity's setUpAddAddress.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.AlertDialog
import android.util.DisplayMetrics
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.main_menu.MainMenu

class CreateOrEditAddressDialog(val address: Address?) {

    /**
     * This is false for a new address, so a new address starts as non-primary.
     */
    private var isPrimary = address?.isPrimary ?: false

    init {

        val dialogView = App.instance.mainActivity.layoutInflater.inflate(R.layout.addoreditaddress_layout, null)
        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(dialogView)

        val alert = builder.create()

        dialogView.findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            alert.dismiss()
        }

        val displayMetrics = DisplayMetrics()
        App.instance.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The window is sized after create() to 90% of the display in each direction, so a
        // 1080x1920 screen gives a 972x1728 dialog.
        alert.window!!.setLayout((displayMetrics.widthPixels * 0.9).toInt(), (displayMetrics.heightPixels * 0.9).toInt())
        // This runs however the dialog closes: the close button, either submit path, or the back
        // action.
        alert.setOnDismissListener { App.instance.mainActivity.setUpAddAddress() }

        // The checked icon is shown only when starting as primary. Otherwise both icons keep their
        // inflated visibility.
        if(isPrimary){
            dialogView.findViewById<ImageView>(R.id.primary_address_checked).visibility = View.VISIBLE
            dialogView.findViewById<ImageView>(R.id.primary_address_unchecked).visibility = View.GONE
        }

        // In edit mode the button is relabelled and the form is filled from the existing address.
        if(address != null){
            dialogView.findViewById<TextView>(R.id.add_address).setText(App.instance.mainActivity.resources.getString(R.string.update_address))
            // These field ids come from pt.aldalor.talho_da_esquina.R, not this package's R.
            dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_id).setText(address.friendlyName)
            dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_postal_code).setText(address.postalCode)
            dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_street).setText(address.streetAddress)
            dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_district).setText(address.city)
        }


        dialogView.findViewById<RelativeLayout>(R.id.primary_address_container).setOnClickListener {
            // The flag can only turn on when the cached list is loaded and has no other primary
            // address.
            // A null cached list leaves it off, and any other tap clears it.
            val primaryAddressList = MainMenu.addressList?.addresses?.filter { it.isPrimary && it.id != address?.id }

            //Há outro primario?
            if (!isPrimary && primaryAddressList?.isEmpty() == true) {
                // Example: the cached list holds a primary address with id 7 while address id 3 is
                // being edited. The filter returns that one address, so the tap falls to the else
                // branch and the flag stays off.
                dialogView.findViewById<ImageView>(R.id.primary_address_checked).visibility = View.VISIBLE
                dialogView.findViewById<ImageView>(R.id.primary_address_unchecked).visibility = View.GONE
                isPrimary = true
            } else {
                dialogView.findViewById<ImageView>(R.id.primary_address_checked).visibility = View.GONE
                dialogView.findViewById<ImageView>(R.id.primary_address_unchecked).visibility = View.VISIBLE
                isPrimary = false
            }

        }


        dialogView.findViewById<TextView>(R.id.add_address).setOnClickListener {

            if(address != null){

                // The form values are written into the passed Address object itself before it is
                // sent.
                address.friendlyName= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_id).text.toString()
                address.postalCode= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_postal_code).text.toString()
                address.streetAddress= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_street).text.toString()
                address.city= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_district).text.toString()
                address.isPrimary = isPrimary

                // A non-null response is treated as failure and shows a toast. The dialog does not
                // wait for it, because it is dismissed right after the call.
                App.instance.backOffice.updateUserAddress(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        if(response != null){
                            Toast.makeText(App.instance.mainActivity, App.instance.mainActivity.resources.getString(R.string.not_possible_update_address), Toast.LENGTH_SHORT).show()
                        }
                    }
                },address)


                alert.dismiss()


            }else{

                val newAddress = Address()
                // If no user id is stored in preferences, the new address gets -1.
                newAddress.appUserId = App.instance.preferences.getInt("UserId",-1)
                newAddress.friendlyName= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_id).text.toString()
                newAddress.streetAddress= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_street).text.toString()
                newAddress.postalCode= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_postal_code).text.toString()
                newAddress.city= dialogView.findViewById<EditText>(pt.aldalor.talho_da_esquina.R.id.address_district).text.toString()
                newAddress.isPrimary = isPrimary


                // The progress dialog stays up until the address list has been reloaded.
                val dialog = Utils.progressDialog(App.instance.mainActivity)
                dialog.show()

                // The add call's own response is not checked: the reload runs whatever it returns.
                App.instance.backOffice.addUserAddress(object : Listener<Any?> {
                    override fun onResponse(response: Any?) {
                        // Reload the user's addresses before closing the dialogs
                        App.instance.backOffice.getUserAddresses(object : Listener<Any?> {
                            override fun onResponse(response: Any?) {
                                // The string "error" marks a failed reload. In that case the
                                // cached list keeps its previous value, but both dialogs still
                                // close.
                                if(response != "error"){
                                    MainMenu.addressList = response as Addresses
                                }
                                dialog.dismiss()
                                alert.dismiss()
                            }

                        }, App.instance.preferences.getInt("UserId", -1))
                    }
                },newAddress)


            }


        }

        // The dialog is shown only after all views and listeners are set up.
        alert.show()
    }
}
