/*
 * Forwards the photo upload reply to the UI thread while the profile fragment is attached.
 */
package pt.aldalor.talhodaesquina.user_profile

import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener

internal class UpdateUserPhotoListener(val task : UpdateUserPhotoTask) : Listener<Any> {

	override fun onResponse(response: Any?) {
		if (task.profile.isAdded) {
			HandlerUtils.runOnUiThread(UpdateUserPhotoResponseRunnable(this, response))
		}
	}
}
