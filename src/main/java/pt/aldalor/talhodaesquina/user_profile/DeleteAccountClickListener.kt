/*
 * Asks the user to confirm deleting their account and, on yes, records an analytics event and
 * checks connectivity before it shows a wait dialog and asks the back office to delete the user.
 * The backend reply comes back through a Listener. It is handled on the UI thread, and only while
 * the profile is still attached. A null reply logs the user out, "403" shows a refusal message and
 * any other reply shows a generic error.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.app.ProgressDialog
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

class DeleteAccountClickListener (private val profile: UserProfile) : View.OnClickListener{
    override fun onClick(view: View) {
        // The confirmation dialog is built on the profile's activity, and the !! throws if the
        // profile has no activity when clicked.
        val builder = AlertDialog.Builder(profile.activity!!).setTitle(R.string.warning).setMessage(R.string.confirm_delete_account)
                .setPositiveButton(R.string.yes) { _, _ ->

                    Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("DeleteAccount"))

                    if (Utils.isOnline(profile.activity!!)) {
                        val dialog = ProgressDialog(profile.activity)
                        dialog.isIndeterminate = true
                        dialog.setCancelable(true)
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.show()
                        dialog.setContentView(R.layout.wait)

                        // Cancelling only closes the wait dialog; the delete request is already
                        // sent and its reply is still handled.
                        dialog.setOnCancelListener {
                            dialog.dismiss()
                        }

                        App.instance.backOffice.deleteUser (object : Listener<Any?> {
                            override fun onResponse(response: Any?) {
                                // If the profile has left the screen, the reply is ignored and no
                                // view or dialog is touched.
                                if (profile.isAdded) {
                                    HandlerUtils.runOnUiThread {
                                        dialog.dismiss()
                                        // A null reply is the success case; the user is logged out
                                        // with code 0.
                                        if (response == null) profile.Logout(0)
                                        else if (response == "403"){
                                            Toast.makeText(profile.activity, profile.getString(R.string.cant_delete_with_request), Toast.LENGTH_SHORT).show()
                                        }
                                        else Toast.makeText(profile.activity, profile.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        })

                    } else {
                        // Offline, no request is sent and only this message appears.
                        Toast.makeText(profile.activity!!, profile.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(R.string.no, null)
        builder.show()
    }
}
