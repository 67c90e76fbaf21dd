/*
 * A registration screen that reads the name, email, password and NIF fields, checks them locally,
 * then sends a JSON request through the app's back office and waits for the listener's answer
 * behind a blocking progress dialog. onCreateView wires the submit, password-reveal and
 * privacy-policy handlers and creates the dialog. registerUser, enableDisableRegisterButton and
 * putCoordinatesIfExists share that dialog and the fragment arguments. A null response opens the
 * user profile screen; any other response puts a message in the error text view.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics

import org.json.JSONException

import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.lists.DetailedList

class UserRegister : Fragment() {
    /**
     * Stays null until onCreateView runs, so enableDisableRegisterButton does nothing before then.
     */
    private var loadingBar: ProgressDialog? = null
    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Registry"))
        // A registration still under way must not leave its dialog on a gone screen.
        enableDisableRegisterButton(true)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.userprofile_register, container, false)
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Registry"))
        Utils.navigationBar(rootView, getString(R.string.register_label), activity!!)
        rootView.findViewById<View>(R.id.submit).setOnClickListener {
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("RegistrySubmission"))
            val name = rootView.findViewById<TextView>(R.id.form_username).text.toString()
            val email = rootView.findViewById<TextView>(R.id.form_email).text.toString()
            val password = rootView.findViewById<TextView>(R.id.form_password).text.toString()
            val nif = rootView.findViewById<TextView>(R.id.form_NIF).text.toString()

            val emailValid = Utils.validEmail(email)
            // Lengths are counted in characters, so "abcde" fails the password rule and "Ana"
            // passes the name rule.
            val passwordValid = password.length >= 6
            val nameValid = name.length >= 3

            val error = rootView.findViewById<TextView>(R.id.error)

            // Only one message is shown, picked in this order: offline, then name, then email,
            // then password. For example, a two-letter name with a bad email while online shows
            // only name_minimum.
            if (Utils.isOnline(activity!!) && emailValid
                    && passwordValid && nameValid) {
                // No picture is passed here, so the request always carries an empty image. The
                // error is hidden as the request starts, and the response handler may show it
                // again.
                registerUser(email, name, password, null, nif, rootView)
                error.visibility = View.GONE
            } else {
                error.visibility = View.VISIBLE
                if (!Utils.isOnline(activity!!)) {
                    error.text = getString(R.string.no_internet)
                } else if (!nameValid) {
                    error.text = getString(R.string.name_minimum)
                } else if (!emailValid) {
                    error.text = getString(R.string.invalid_email)
                } else {
                    error.text = getString(R.string.password_minimum)
                }
            }
        }
        val password = rootView.findViewById<EditText>(R.id.form_password)
        // Shows the password in plain text only while the button is pressed
        rootView.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // The caret position is saved before the transformation method is swapped and
                    // put back after it, so the cursor stays where the user left it.
                    val position = password.selectionStart
                    password.transformationMethod = PasswordTransformationMethod.getInstance()
                    Selection.setSelection(password.text as Spannable, position)
                    return true
                } else if (event.action == MotionEvent.ACTION_DOWN) {
                    val position = password.selectionStart
                    password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    Selection.setSelection(password.text as Spannable, position)
                    return true
                }
                // Returning false for other actions leaves the event to other handlers.
                return false
            }
        })
        // The dialog is indeterminate and not cancelable, so the user can't dismiss it while a
        // request is pending.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)
        rootView.findViewById<View>(R.id.private_policy).setOnClickListener {
            val bundle = Bundle()
            // DetailedList reads this theme key from its arguments to choose what to show.
            bundle.putString("INFO_THEME", "PoliticaPrivacidade")
            val fragment: Fragment = DetailedList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        return rootView
    }

    private fun registerUser(email: String, name: String, password: String, picture: String?, nif: String, rootView: View) {
        // The dialog goes up before the payload is built, which blocks a second submit while this
        // one is pending.
        enableDisableRegisterButton(false)
        val j = JsonObject()
        try {
            j.addProperty("email", email)
            j.addProperty("name", name)
            j.addProperty("password", password)
            if (picture == null) j.addProperty("image", "")
            else j.addProperty("image", picture)
            j.addProperty("deviceType", "android")
            // The token is read from preferences under "NotificationCode" and is null if it was
            // never stored.
            j.addProperty("deviceToken", App.instance.preferences.getString("NotificationCode", null))
            j.addProperty("loginType", "custom")
            // The value has the form "manufacturer model product | API 30 | Code version 12".
            j.addProperty("appVersion", "$device | $androidVersion | ${getVersionCode(activity!!)}")
            j.addProperty("vat", nif)
            putCoordinatesIfExists(j)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The password is left out of the log
        val logged = j.deepCopy()
        // Because logged is a deep copy, removing the password here doesn't strip it from the
        // request j.
        logged.remove("password")
        Log.d("UserRegister", "Register $logged")
        App.instance.backOffice.registerUser(object : Listener<Any> {
            override fun onResponse( response: Any?) {
                // The answer can arrive after the fragment has left its activity. Without this
                // guard, getString and the activity cast would fail.
                if (isAdded) {
                    enableDisableRegisterButton(true)
                    // Only a null response counts as success, and any non-null value is treated as
                    // an error.
                    if (response == null) {
                        Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_SHORT).show()
                        (activity as MainActivity).startUserProfileFrag()
                    } else {
                        // The match is against the exact text with its surrounding quote
                        // characters. Any other text gets the generic error string.
                        val errorMessage = if (response == "\"An App User already registered with that email address, with that login type.\"") {
                            getString(R.string.email_already_exists)
                        } else {
                            getString(R.string.error)
                        }
                        val error = rootView.findViewById<TextView>(R.id.error)
                        error.text = errorMessage
                        error.visibility = View.VISIBLE
                    }

                }
            }
        }, j)
    }

    /**
     * With false, the dialog is shown first and then given the wait layout. With true, it is
     * dismissed only if showing, so onDestroyView can call this even when no request is pending.
     */
    private fun enableDisableRegisterButton(enable: Boolean) {
        if (loadingBar != null) {
            if (!enable) {
                loadingBar!!.show()
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                if (loadingBar!!.isShowing)
                    loadingBar!!.dismiss()
            }
        }
    }

    private fun putCoordinatesIfExists(j: JsonObject) {
        val permissionCheck = ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION)
        // A check result of 0 is PERMISSION_GRANTED, so this logs true when fine location is
        // granted. The result is only logged and doesn't affect what is sent.
        Log.d("UserRegister", "Permissao de localização: " + (permissionCheck == 0))

        // Coordinates come from the fragment arguments "Lat" and "Long", not from a location
        // lookup. With no arguments, no coordinates are added. If a key is missing, getString
        // gives null for it.
        if (arguments != null) {
            j.addProperty("latitude", arguments!!.getString("Lat"))
            j.addProperty("longitude", arguments!!.getString("Long"))
        }
    }

    companion object {
        /**
         * Returns "Code version N", or the literal text "null" if the package can't be found.
         */
        fun getVersionCode(context: Context): String {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return "Code version " + pInfo.versionCode.toString()
            } catch (e1: PackageManager.NameNotFoundException) {
                e1.printStackTrace()
            }
            return "null"
        }

        /**
         * Getters recompute the value on each access from the Build constants.
         */
        val device: String
            get() = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT

        val androidVersion: String
            get() = "API " + Build.VERSION.SDK_INT
    }
}
