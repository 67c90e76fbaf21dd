/*
 * Opens the forgot-password dialog on click. It builds a non-cancelable alert around an inflated
 * input layout with send and cancel buttons, then passes the dialog and input to
 * ForgotPasswordShowListener.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.app.AlertDialog
import android.view.View
import pt.aldalor.talhodaesquina.R

internal class ForgotPasswordClickListener(val profile : UserProfile) : View.OnClickListener {

	override fun onClick(v: View) {
		val input = profile.layoutInflater.inflate(R.layout.layout_edit_text, null)
		val dialog = AlertDialog.Builder(profile.activity)
				.setView(input)
				.setMessage(profile.getString(R.string.forgot_password_message))
				.setTitle(profile.getString(R.string.warning))
				.setPositiveButton(profile.getString(R.string.send), null)
				.setNegativeButton(profile.getString(R.string.cancelar), null)
				.setCancelable(false)
				.create()
		// The send button's own handler can only be attached after the dialog is shown, so that
		// step is left to the show listener.
		dialog.setOnShowListener(ForgotPasswordShowListener(this, dialog, input))
		dialog.show()
	}
}
