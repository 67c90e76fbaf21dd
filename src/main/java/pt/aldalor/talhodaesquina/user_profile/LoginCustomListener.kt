/*
 * Receives the email/password login reply and, if the fragment is still attached, posts its
 * handling to the UI thread.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.view.View
import android.widget.TextView
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

internal class LoginCustomListener(val profile : UserProfile, val errorMessage : TextView, val rootView : View) : Listener<Any> {

	override fun onResponse(response: Any?) {
		// Skipping a detached fragment avoids touching its views or resources.
		if (profile.isAdded) {
			HandlerUtils.runOnUiThread(LoginCustomResponseRunnable(this, response))
		}
	}
}
