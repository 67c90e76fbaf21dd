/*
 * Handles the server reply to a forgot-password request on the UI thread. It re-enables the login
 * buttons, shows a toast matching the outcome, and closes the dialog only on success.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.widget.Toast
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.R

internal class ForgotPasswordResponseListener(val sendListener : ForgotPasswordSendClickListener) : Listener<Any> {

	override fun onResponse(response: Any?) {
		// The profile is reached back through the send, show and click listener chain.
		val profile = sendListener.showListener.clickListener.profile
		if (profile.isAdded) {
			HandlerUtils.runOnUiThread {
				profile.enableDisableLoginsButton(profile.rootView, true)
				// Null means success. A String containing "User not found" means no account
				// exists. Any other non-null reply is a generic error, and the dialog stays open
				// so the user can retry.
				if (response is String && response.contains("User not found")) {
					Toast.makeText(profile.activity!!, profile.getString(R.string.forgot_password_no_account), Toast.LENGTH_SHORT).show()
				} else if (response != null) {
					Toast.makeText(profile.activity!!, profile.getString(R.string.forgot_password_error), Toast.LENGTH_SHORT).show()
				} else {
					Toast.makeText(profile.activity!!, profile.getString(R.string.forgot_password_success), Toast.LENGTH_SHORT).show()
					sendListener.showListener.dialog.dismiss()
				}
			}
		}
	}
}
