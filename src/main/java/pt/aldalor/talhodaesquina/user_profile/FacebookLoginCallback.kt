/*
 * Handles the three outcomes of a Facebook login. On success it sends an asynchronous Graph "me"
 * request for id, name and email. The request's callback builds a picture URL from the id and,
 * when no email comes back, makes an address from the id, then hands everything to the profile's
 * social login. Cancel and error both re-enable the login buttons so the user can try again. An
 * error also shows a toast, which maps two connection failures to the no-internet message.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginResult
import org.json.JSONException
import org.json.JSONObject
import pt.aldalor.talhodaesquina.R

internal class FacebookLoginCallback(private val profile: UserProfile) : FacebookCallback<LoginResult> {

    override fun onSuccess(loginResult: LoginResult) {
        Log.d("fb_login_sdk", "callback success")
        val request = GraphRequest.newMeRequest(
                loginResult.accessToken,
                object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(
                            jsonObject: JSONObject?, response: GraphResponse) {
                        Log.d("FB Response", response.toString())
                        // A failed request gives no profile, and nothing to log in with.
                        if (jsonObject == null) return
                        try {
                            // getString throws JSONException when a key is missing, so a reply
                            // without id or name ends in the catch below and no login happens.
                            val id = jsonObject.getString("id")

                            // GET NAME
                            val name = jsonObject.getString("name")

                            // GET EMAIL, falling back to an address built from the id
                            val email: String?
                            if (jsonObject.has("email")) {
                                email = jsonObject.getString("email")
                            } else {
                                email = id.trim { it <= ' ' } + "@facebook.com"
                            }

                            // GET PICTURE
                            val picture = "https://graph.facebook.com/" + id + "/picture?height=500&width=500"

                            Log.d(UserProfile.TAG, "---- FACEBOOK ----")
                            Log.d(UserProfile.TAG, "Nome: $name")
                            Log.d(UserProfile.TAG, "Email: $email")
                            Log.d(UserProfile.TAG, "Link: $picture")
                            // email is set on both branches above, so the !! cannot fail here.
                            profile.loginSocial(email!!, UserProfile.FACEBOOK_LOGIN_TYPE, name, picture)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                })
        val parameters = Bundle()
        // Only these three fields are asked for, matching what the callback reads; email can still
        // be absent, which the callback handles.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        // The callback runs later, so onSuccess returns before any login is attempted.
        request.executeAsync()
    }

    override fun onCancel() {
        Log.e("fb_login_sdk", "callback cancel")
        // Re-enabling the buttons undoes their disabling so another login can start; rootView!!
        // throws if the view is gone.
        profile.enableDisableLoginsButton(profile.rootView!!, true)
    }

    override fun onError(error: FacebookException) {
        Log.e("fb_login_sdk", "callback onError " + error.message)
        var errorMessage = profile.getString(R.string.login_error)
        // An exact match on this message and a substring match on CONNECTION_FAILURE both give
        // no_internet; any other message keeps login_error.
        if (error.message == "net::ERR_INTERNET_DISCONNECTED") {
            errorMessage = profile.getString(R.string.no_internet)
        } else if (error.message!!.contains("CONNECTION_FAILURE")) {
            errorMessage = profile.getString(R.string.no_internet)
        }
        profile.enableDisableLoginsButton(profile.rootView!!, true)
        Toast.makeText(profile.activity, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
