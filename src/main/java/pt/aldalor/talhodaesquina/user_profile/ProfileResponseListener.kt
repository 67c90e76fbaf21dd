/*
 * Receives the profile fetch reply and, if the fragment is attached, runs its handling on the UI
 * thread.
 */
package pt.aldalor.talhodaesquina.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

internal class ProfileResponseListener(val profile: UserProfile) : Listener<Any> {

	override fun onResponse(response: Any?) {
		if (profile.isAdded) {
			HandlerUtils.runOnUiThread(ProfileResponseRunnable(this, response))
		}
	}
}
