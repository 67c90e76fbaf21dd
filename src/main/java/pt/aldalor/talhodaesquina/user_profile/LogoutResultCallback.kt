package pt.aldalor.talhodaesquina.user_profile

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

/**
 * One stateless instance that can be passed to every sign-out call.
 */
internal object LogoutResultCallback : ResultCallback<Status> {
    // The sign-out result is not used
    override fun onResult(status: Status) { }
}
