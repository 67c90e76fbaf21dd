/*
 * Receives a social login reply and, if the fragment is attached, posts its handling to the UI
 * thread.
 */
package pt.aldalor.talhodaesquina.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

internal class LoginSocialListener(val profile : UserProfile) : Listener<Any> {

	override fun onResponse(response: Any?) {
		if (profile.isAdded) {
			HandlerUtils.runOnUiThread(LoginSocialResponseRunnable(this, response))
		}
	}
}
