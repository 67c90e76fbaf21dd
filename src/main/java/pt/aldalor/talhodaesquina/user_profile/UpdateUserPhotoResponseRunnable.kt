/*
 * Re-enables the login buttons after a photo upload reply.
 */
package pt.aldalor.talhodaesquina.user_profile

internal class UpdateUserPhotoResponseRunnable(val listener : UpdateUserPhotoListener, val response : Any?) : Runnable {

	override fun run() {
		listener.task.profile.enableDisableLoginsButton(listener.task.profile.rootView, true)
		// The toast and picture refresh are posted through the activity as a separate runnable.
		listener.task.profile.activity!!.runOnUiThread(UpdateUserPhotoUiRunnable(this))
	}
}
