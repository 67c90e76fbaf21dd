/*
 * Validates the typed email when the dialog's send button is pressed. It then starts the backend
 * forgot-password request, or shows an invalid-email toast and leaves the dialog open.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.view.View
import android.widget.EditText
import android.widget.Toast
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

internal class ForgotPasswordSendClickListener(val showListener : ForgotPasswordShowListener) : View.OnClickListener {

	override fun onClick(v: View) {
		val input = showListener.input.findViewById<EditText>(R.id.edit_text).text.toString()
		// Trimming keeps surrounding spaces from failing validation.
		val email = input.trim()
		if (Utils.validEmail(email)) {
			// The buttons stay disabled until ForgotPasswordResponseListener re-enables them when
			// any reply arrives.
			showListener.clickListener.profile.enableDisableLoginsButton(showListener.clickListener.profile.rootView, false)
			App.instance.backOffice.postForgotPassword(email, ForgotPasswordResponseListener(this))
		} else {
			Toast.makeText(showListener.clickListener.profile.activity!!, showListener.clickListener.profile.getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
		}
	}
}
