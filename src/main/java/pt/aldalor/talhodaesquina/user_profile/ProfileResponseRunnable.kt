/*
 * Applies the profile fetch result.
 */
package pt.aldalor.talhodaesquina.user_profile

internal class ProfileResponseRunnable(val listener : ProfileResponseListener, val response : Any?) : Runnable {

	override fun run() {
		val profile = listener.profile
		if (response == null) {
			profile.enableDisableLoginsButton(profile.rootView, true)
			profile.setupSignedLayout(profile.rootView!!)
		} else if (response is String && response == "404") {
			profile.Logout(-1)
		}
	}
}
