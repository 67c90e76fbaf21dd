/*
 * Applies the result of an email/password login on the UI thread. It first dismisses any showing
 * loading bar, then either completes the login or shows the matching error under the form.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.view.View
import android.widget.Toast
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R

internal class LoginCustomResponseRunnable(val listener : LoginCustomListener, val response : Any?) : Runnable {

	override fun run() {
		val profile = listener.profile
		if (profile.loadingBar != null) {
			if (profile.loadingBar!!.isShowing) {
				profile.loadingBar!!.dismiss()
			}
		}
		// Null is success: the saved user id is read, the user's addresses are requested, and the
		// layout is rebuilt.
		if (response == null) {
			Toast.makeText(profile.activity, profile.getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
			// The default is -1 when no id is stored, and it is passed to the request unchanged.
			val userId = profile.preferences.getInt("UserId", -1)
			App.instance.backOffice.getUserAddresses(LoginAddressesListener(), userId)
			profile.updateLayout()
		} else if ("\"Invalid login.\"" == response) {
			// The two known failures match only replies that include the surrounding double
			// quotes. Every failure branch shows a message and re-enables the login buttons so the
			// user can try again.
			listener.errorMessage.text = profile.getString(R.string.invalid_password)
			listener.errorMessage.visibility = View.VISIBLE
			profile.enableDisableLoginsButton(listener.rootView, true)
		} else if ("\"App User not found.\"" == response) {
			listener.errorMessage.text = profile.getString(R.string.dados_invalidos)
			listener.errorMessage.visibility = View.VISIBLE
			profile.enableDisableLoginsButton(listener.rootView, true)
		} else {
			listener.errorMessage.text = profile.getString(R.string.error)
			listener.errorMessage.visibility = View.VISIBLE
			profile.enableDisableLoginsButton(listener.rootView, true)
		}
	}
}
