/*
 * Uploads a new profile photo off the main thread. The reply travels through
 * UpdateUserPhotoListener and the response runnables back to the UI.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.FrameLayout
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.Utils

internal class UpdateUserPhotoTask(val profile : UserProfile, val browsePhoto : FrameLayout, val bitmapReceived : Bitmap) : AsyncTask<Void, Void, Void>() {

	override fun doInBackground(vararg voids: Void?): Void? {
		// The Base64 encoding of the bitmap also runs on the background thread, before the upload
		// call.
		App.instance.backOffice.updateUserPhoto(UpdateUserPhotoListener(this), Utils.getImageBase64(bitmapReceived))
		return null
	}
}
