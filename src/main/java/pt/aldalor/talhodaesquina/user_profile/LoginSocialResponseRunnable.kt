/*
 * Applies a social login result on the UI thread.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.widget.Toast
import pt.aldalor.talhodaesquina.R

internal class LoginSocialResponseRunnable(val listener : LoginSocialListener, val response : Any?) : Runnable {

	override fun run() {
		val profile = listener.profile
		// Null means success and rebuilds the layout. Any other reply shows a generic error and
		// re-enables the login buttons.
		if (response == null) {
			Toast.makeText(profile.activity, profile.getString(R.string.login_efetuado), Toast.LENGTH_SHORT).show()
			profile.updateLayout()
		} else {
			Toast.makeText(profile.activity, profile.getString(R.string.error), Toast.LENGTH_SHORT).show()
			profile.enableDisableLoginsButton(profile.rootView, true)
		}
	}
}
