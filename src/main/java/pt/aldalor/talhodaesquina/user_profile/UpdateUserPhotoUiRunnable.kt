/*
 * Shows the outcome of a photo upload.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.widget.ImageView
import android.widget.Toast
import pt.aldalor.talhodaesquina.R

internal class UpdateUserPhotoUiRunnable(val responseRunnable : UpdateUserPhotoResponseRunnable) : Runnable {

	override fun run() {
		val profile = responseRunnable.listener.task.profile
		// Null means success: both the main and edit photo views reload the picture. Any other
		// reply shows a generic error.
		if (responseRunnable.response == null) {
			profile.fetchUserPicture(profile.rootView!!.findViewById<ImageView>(R.id.userphoto))
			profile.fetchUserPicture(profile.rootView!!.findViewById<ImageView>(R.id.userphoto_edit))
			Toast.makeText(profile.activity, profile.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
		} else {
			Toast.makeText(profile.activity, profile.getString(R.string.error), Toast.LENGTH_SHORT).show()
		}
		// The browse-photo control is re-enabled in both cases so another upload can be attempted.
		responseRunnable.listener.task.browsePhoto.isEnabled = true
	}
}
