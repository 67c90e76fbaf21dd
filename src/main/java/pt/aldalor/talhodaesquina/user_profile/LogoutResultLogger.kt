/*
 * Logs the status of a Google sign-out under the "google logout" tag.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.util.Log
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object LogoutResultLogger : ResultCallback<Status> {
	override fun onResult(status: Status) {
		Log.i("google logout", status.toString())
	}
}
