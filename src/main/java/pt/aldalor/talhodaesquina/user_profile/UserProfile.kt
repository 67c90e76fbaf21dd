/*
 * Shows either a sign-in screen or a signed-in profile screen, depending on whether the shared
 * preferences hold a "UserId" other than -1. On the sign-in side, both email/password and Google
 * sign-in build one JSON body in getUserJson and pass it to the back office's loginUser, with a
 * listener that holds this fragment. On the profile side, fields are filled from preferences, and
 * an edit mode swaps text views for edit fields. Saving edits, changing the photo and deleting the
 * account are handed to the back office, a task or click listeners. One GoogleApiClient is built
 * in onCreate and connected between onStart and onStop; it serves Google sign-in and
 * last-known-location lookups. The shared ProgressDialog is shown and dismissed through
 * enableDisableLoginsButton around remote calls.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.Manifest.permission
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.JsonObject
import com.google.zxing.WriterException
import com.microsoft.appcenter.analytics.Analytics

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.WebviewSimple

/**
 * Fragment that manages user log in and log out.
 */
class UserProfile : Fragment(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * MediaStore entry created by takeAPhoto as the camera's output target. It is read back when
     * REQUEST_IMAGE_CAPTURE returns, and its file is deleted in onDestroyView.
     */
    private var uri: Uri? = null
    /**
     * Holds whichever layout onCreateView inflated, logged-in or login. Only the logged-in layout
     * has ids such as logout, editInfo or userphoto, so the profile methods assume that branch
     * ran.
     */
    internal var rootView: View? = null
    /**
     * Created in setFacebookCallback during onCreate. onActivityResult forwards Facebook request
     * codes to it with !!, so it must exist before any Facebook result arrives.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Built in onCreate with both the sign-in and location APIs. It is connected in onStart and
     * disconnected in onStop. getLastLocation calls in goToRegisterScreen and
     * putCoordinatesIfExists use it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Cached once a fix is obtained. Later lookups skip getLastLocation, so the first non-null
     * location is reused for both the register arguments and every login body.
     */
    private var mLastLocation: Location? = null
    /**
     * The app's shared preferences, taken from [App] in onCreate
     */
    internal lateinit var preferences: SharedPreferences
    /**
     * Null until onCreateView creates it. While it is null, enableDisableLoginsButton only hides
     * the keyboard.
     */
    internal var loadingBar: ProgressDialog? = null

    /**
     * Runs before onCreateView, which reads preferences at once, so preferences must be assigned
     * here. The Facebook callback is registered once for each fragment instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = App.getInstance().preferences

        // requestEmail makes the account carry an email address. handleGoogleSignInResult
        // dereferences it with !!.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(LocationServices.API)
                .build()

        // Must run before any Facebook login is started from the login layout; otherwise
        // callbackManager stays null.
        setFacebookCallback()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Paired with the "Exit" event sent in onDestroyView.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Login"))
        // Made first, so the refresh of a signed-in user below shows it.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)
        // -1 is the "no signed-in user" marker. Logout removes "UserId", so the next inflation
        // takes the else branch.
        if (preferences.getInt("UserId", -1) != -1) {
            rootView = inflater.inflate(R.layout.userprofile_loggedin, container, false)
            // Passing false shows the loading dialog while the profile is fetched. It stays up
            // until something calls this method again with true.
            enableDisableLoginsButton(rootView!!, false)
            // The request is keyed by Utils.hashGenerator over the user id as a string and the
            // stored "GUID". The GUID is null if that key was never stored.
            App.getInstance().backOffice
                    .getUser(ProfileResponseListener(this), Utils.hashGenerator(
                            App.getInstance().preferences.getInt("UserId", -1).toString(),
                            App.getInstance().preferences.getString("GUID", null)))
            // Fills the fields from the cached preferences right away, without waiting for the
            // fetch above.
            setupSignedLayout(rootView!!)
            Utils.navigationBar(rootView!!, this.getString(R.string.perfil), activity!!)
            // The white toolbar background is set only on the signed-in screen.
            rootView!!.findViewById<View>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.white))
        } else {
            rootView = inflater.inflate(R.layout.userprofile_login, container, false)
            // The dialog was created a moment ago and is not showing, so this call in effect only
            // hides the keyboard.
            enableDisableLoginsButton(rootView!!, true)

            val passwordInput = rootView!!.findViewById<EditText>(R.id.form_password)
            val passwordToggle = rootView!!.findViewById<View>(R.id.show_hide_pw)
            passwordToggle.setOnTouchListener(PasswordToggleTouchListener(passwordInput))

            rootView!!.findViewById<View>(R.id.submit).setOnClickListener {
                // The event is logged before validation, so rejected submissions are counted as
                // well.
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("LoginSubmission", CUSTOM_LOGIN_TYPE))
                checkLoginInput()
            }
            rootView!!.findViewById<View>(R.id.register).setOnClickListener { goToRegisterScreen() }
            // ForgotPasswordClickListener gets this fragment.
            rootView!!.findViewById<View>(R.id.forgot_password).setOnClickListener(ForgotPasswordClickListener(this))
            rootView!!.findViewById<View>(R.id.private_policy).setOnClickListener {
                if (Utils.isOnline(activity!!)) {
                    val bundleUrl = Bundle()
                    bundleUrl.putString("INFO_THEME", getString(R.string.private_policy))
                    // A missing key and an empty string are treated alike. In both cases the fixed
                    // fallback page is used.
                    if (preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "")
                        bundleUrl.putString("URL", preferences.getString("PARAMS_POLITICAPRIVACIDADE", ""))
                    else
                        bundleUrl.putString("URL", "https://files.example/privacy.html")
                    // The page title goes under "INFO_THEME" and the address under "URL" for
                    // WebviewSimple to read.
                    val frag = WebviewSimple()
                    frag.arguments = bundleUrl
                    (activity as MainActivity).performTransaction(frag)
                } else
                    Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
            rootView!!.findViewById<View>(R.id.facebook_login).setOnClickListener {
                // Asks only for the "email" read permission. The result comes back through
                // onActivityResult, which hands it to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(this, listOf("email"))
            }
            rootView!!.findViewById<View>(R.id.google_login).setOnClickListener {
                // The sign-in activity answers with RC_SIGN_IN, which onActivityResult handles
                // only when Play Services are available.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN)
            }
            Utils.navigationBar(rootView!!, this.getString(R.string.login_label), activity!!)
        }
        // "FIRST_TIME" is cleared on every view creation, in both branches.
        preferences.edit().putBoolean("FIRST_TIME", false).apply()
        return rootView
    }

    /**
     * Hides the keyboard and shows or dismisses the loading dialog
     *
     * @param rootView Parent UI view
     * @param enable   False shows the loading dialog, true dismisses it
     */
    internal fun enableDisableLoginsButton(rootView: View?, enable: Boolean) {
        // The keyboard is hidden whether or not the dialog exists.
        Utils.hideKeyboard(activity!!)
        if (loadingBar != null) {
            if (!enable) {
                loadingBar!!.show()
                // Called after show, because ProgressDialog sets up its own layout when first
                // shown and would replace content set earlier.
                loadingBar!!.setContentView(R.layout.wait)
            } else {
                // The isShowing check makes dismissing a dialog that was never shown a no-op.
                if (loadingBar!!.isShowing)
                    loadingBar!!.dismiss()
            }
        }

    }

    /**
     * Reads the email and password fields and either starts the custom login or shows a single
     * error message.
     */
    private fun checkLoginInput() {
        val email = rootView!!.findViewById<TextView>(R.id.form_email).text.toString()
        val password = rootView!!.findViewById<TextView>(R.id.form_password).text.toString()
        val errorLabel = rootView!!.findViewById<TextView>(R.id.error)

        // The password is only checked for being non-empty; there is no length or format rule.
        if (Utils.isOnline(activity!!) && Utils.validEmail(email) && password.isNotEmpty())
            loginCustom(email, password, errorLabel, rootView!!)
        else {
            // Checks run in order: connectivity, then email, then password, so only the first
            // failure is reported. For example, being offline with a blank email shows
            // no_internet, not invalid_email.
            if (!Utils.isOnline(activity!!))
                errorLabel.text = getString(R.string.no_internet)
            else if (!Utils.validEmail(email))
                errorLabel.text = getString(R.string.invalid_email)
            else if (password.isEmpty())
                errorLabel.text = getString(R.string.no_password)
            errorLabel.visibility = View.VISIBLE
        }
    }

    /**
     * Passes the last known coordinates, when there are any, to the registration screen.
     */
    private fun goToRegisterScreen() {
        if (mLastLocation == null) {
            // Location is read only when the permission is already granted. No permission request
            // is made here.
            if (ActivityCompat.checkSelfPermission(activity!!,
                            permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation can return null, for example before the client connects or when
                // no fix exists. In that case the register fragment gets no arguments.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        }

        val userRegisterFragment = UserRegister()
        if (mLastLocation != null) {
            val bundle = Bundle()
            // Coordinates go as strings under "Lat" and "Long". In the login body they are added
            // as numbers instead.
            bundle.putString("Lat", mLastLocation!!.latitude.toString())
            bundle.putString("Long", mLastLocation!!.longitude.toString())
            userRegisterFragment.arguments = bundle
        }

        Utils.createFragment(this, userRegisterFragment)
    }

    /**
     * Every login path builds its body here. socialNetwork is true for any loginType other than
     * "custom"; for example, "google+" gives true and "custom" gives false.
     */
    private fun getUserJson(email: String, password: String, loginType: String, name: String, picture: String?): JsonObject {
        val user = JsonObject()
        try {
            user.addProperty("name", name)
            user.addProperty("email", email)
            user.addProperty("password", password)
            // If "NotificationCode" was never stored, Gson's addProperty with a null string
            // records a JSON null.
            user.addProperty("deviceToken", preferences.getString("NotificationCode", null))
            user.addProperty("picture", picture)
            user.addProperty("deviceType", "android")
            user.addProperty("socialNetwork", loginType != CUSTOM_LOGIN_TYPE)
            user.addProperty("loginType", loginType)
            // Builds a value of the form "<manufacturer> <model> <product> | API 28 | Code version
            // 5" from the companion helpers.
            user.addProperty("appVersion", device + " | " + androidVersion + " | " + getVersionCode(activity!!))
            putCoordinatesIfExists(user)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return user
    }

    /**
     * Login for social accounts. It sends the fixed PASSWORD value and does not show the loading
     * dialog itself.
     */
    internal fun loginSocial(email: String, loginType: String, name: String, picture: String?) {
        val error = rootView!!.findViewById<TextView>(R.id.error)
        error.visibility = View.INVISIBLE
        // The error label is hidden but preloaded with the generic invalid-data message, ready if
        // it is made visible later.
        error.text = getString(R.string.dados_invalidos)

        val user = getUserJson(email, PASSWORD, loginType, name, picture)
        App.getInstance().backOffice.loginUser(LoginSocialListener(this), user)
    }

    /**
     * The dialog is shown before the request starts. The name is the fixed "android" and the
     * picture is an empty string.
     */
    private fun loginCustom(email: String, password: String, error: TextView, rootView: View) {
        enableDisableLoginsButton(rootView, false)
        error.visibility = View.INVISIBLE
        val user = getUserJson(email, password, CUSTOM_LOGIN_TYPE, "android", "")
        App.getInstance().backOffice.loginUser(LoginCustomListener(this, error, rootView), user)
    }

    /**
     * Adds latitude and longitude to the body only when a location is cached or can be read now.
     */
    private fun putCoordinatesIfExists(user: JsonObject) {
        // This value is only logged. The same permission is checked again below before reading the
        // location.
        val hasLocationPermission = ContextCompat.checkSelfPermission(activity!!,
                permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        Log.d(TAG, "Permissao de localização: $hasLocationPermission")
        if (mLastLocation == null) {
            if (ActivityCompat.checkSelfPermission(activity!!,
                            permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            }
        }

        if (mLastLocation != null) {
            // Stored as JSON numbers.
            user.addProperty("latitude", mLastLocation!!.latitude)
            user.addProperty("longitude", mLastLocation!!.longitude)
            Log.d(TAG, "Added last location ")
        }
    }

    /**
     * Sets all UI custom fields that show user information
     *
     * @param rootView Parent UI view. Used to get the button (or any other) and set it's properties
     */
    internal fun setupSignedLayout(rootView: View) {
        // The logout and browse_photo views are taken from the field this.rootView, and the others
        // from the parameter. These are the same view when called from onCreateView.
        val logoutButton = this.rootView!!.findViewById<Button>(R.id.logout)

        logoutButton.setOnClickListener {
            // One button serves as both logout and done. editInfo(true) relabels it concluir, so
            // tapping it in edit mode saves through editInfo(false); otherwise it calls Logout(1),
            // which tells the back office.
            if (logoutButton.text == getString(R.string.concluir))
                editInfo(false)
            else
                Logout(1)
        }

        val editButton = rootView.findViewById<Button>(R.id.editInfo)
        editButton.setOnClickListener {
            // The edit button also serves as cancel. editInfo(true) relabels it cancelar, and
            // goBack restores edit_information.
            if (editButton.text == getString(R.string.edit_information)) {
                editInfo(true)
            } else {
                goBack()
            }
        }

        val deleteAccount = rootView.findViewById<TextView>(R.id.delete_account)
        // DeleteAccountClickListener gets this fragment.
        deleteAccount.setOnClickListener(DeleteAccountClickListener(this))

        //-------------------USER INFO------------------------------------

        val userName = rootView.findViewById<TextView>(R.id.username)
        val userNameEdit = rootView.findViewById<EditText>(R.id.usernameEdit)
        val name = preferences.getString("Username", "")
        // An empty stored value leaves the layout's default text in both the display view and the
        // edit view. The same applies to email, phone and vat below.
        if (name!!.isNotEmpty()) {
            userName.text = name
            userNameEdit.setText(name)
        }

        val userEmail = rootView.findViewById<TextView>(R.id.email)
        val userEmailEdit = rootView.findViewById<EditText>(R.id.emailEdit)
        val email = preferences.getString("Email", "")
        if (email!!.isNotEmpty()) {
            userEmail.text = email
            userEmailEdit.setText(email)
        }

        val phone = rootView.findViewById<TextView>(R.id.phoneNumber)
        val phoneEdit = rootView.findViewById<EditText>(R.id.phoneNumberEdit)
        val phoneNumber = preferences.getString("Phone", "")
        if (!phoneNumber!!.isEmpty()) {
            phone.text = phoneNumber
            phoneEdit.setText(phoneNumber)
        }

        val nif = rootView.findViewById<TextView>(R.id.NIF)
        val nifEdit = rootView.findViewById<EditText>(R.id.NIFEdit)
        val vat = preferences.getString("vat", "")
        if (vat!!.isNotEmpty()) {
            nif.text = vat
            nifEdit.setText(vat)
        }

        val userPhoto = rootView.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = rootView.findViewById<ImageView>(R.id.userphoto_edit)
        // The template image shows until Glide finishes. fetchUserPicture uses the same drawable
        // as its placeholder.
        userPhoto.setImageResource(R.drawable.login_template)

        fetchUserPicture(userPhoto)
        fetchUserPicture(userPhotoEdit)
        this.rootView!!.findViewById<View>(R.id.browse_photo).setOnClickListener {
            photoPickMethodDialog()
        }

        // The QR data is read from what the views now display, so a field whose stored value was
        // empty contributes the layout's default text.
        val usernameStr = userName.getText().toString()
        val phoneStr = phone.getText().toString()
        val emailStr = userEmail.getText().toString()

        val qrView = rootView.findViewById<ImageView>(R.id.qr_code)
        showContactQRCode(qrView, usernameStr, phoneStr, emailStr)
    }

    /**
     * Draws the QR code of a vCard 3.0 with name, phone and email; nif is not included. The lines
     * are separated by "\n". If encoding fails, the QR view keeps its previous image.
     */
    internal fun showContactQRCode(qrView: ImageView, name: String, phone: String, email: String) {
        val contact = "BEGIN:VCARD" + "\n" +
                "VERSION:3.0" + "\n" +
                "N:" + name + "\n" +
                "TEL:" + phone + "\n" +
                "EMAIL:" + email + "\n" +
                "END:VCARD"
        try {
            qrView.setImageBitmap(Utils.createQRCode(contact, activity!!))
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows an Alert Dialog with options to take a photo using the camera or choose from gallery
     */
    private fun photoPickMethodDialog() {
        // The option index follows the order of the items array: 0 takes a photo and 1 opens the
        // gallery. Request codes 11 and 12 are matched in onRequestPermissionsResult, which starts
        // the same actions once permission is granted.
        val alertClick = DialogInterface.OnClickListener { dialog, option ->
            when (option) {
                0 -> {
                    if (Utils.checkPhotoPermissions(this, 11))
                        takeAPhoto()
                    // The dialog is dismissed whether or not the action started.
                    dialog.dismiss()
                }
                1 -> {
                    if (Utils.checkPhotoPermissions(this, 12))
                        chooseFromGallery()
                    dialog.dismiss()
                }
            }
        }

        val diag = AlertDialog.Builder(activity!!)
        val items = arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_from_gallery))
        diag.setItems(items, alertClick)
        diag.show()
    }

    /**
     * Opens gallery or shows dialog to choose from gallery
     */
    private fun chooseFromGallery() {
        // The picked image returns under IMAGE_FROM_GALLERY, and onActivityResult decodes it from
        // the content URI.
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_FROM_GALLERY)
    }

    /**
     * With true, switches every field to its edit view and relabels the buttons. With false, it
     * validates and calls updateUser; this method itself does not switch the views back.
     */
    private fun editInfo(isEditing: Boolean) {
        val edit = rootView!!.findViewById<Button>(R.id.editInfo)
        val logout = rootView!!.findViewById<Button>(R.id.logout)
        val userPhoto = rootView!!.findViewById<ImageView>(R.id.userphoto)
        val userPhotoEdit = rootView!!.findViewById<ImageView>(R.id.userphoto_edit)
        val userName = rootView!!.findViewById<TextView>(R.id.username)
        val userNameEdit = rootView!!.findViewById<EditText>(R.id.usernameEdit)

        val userEmail = rootView!!.findViewById<TextView>(R.id.email)
        val userEmailEdit = rootView!!.findViewById<EditText>(R.id.emailEdit)
        val mobile = rootView!!.findViewById<TextView>(R.id.phoneNumber)
        val mobileEdit = rootView!!.findViewById<EditText>(R.id.phoneNumberEdit)
        val nif = rootView!!.findViewById<TextView>(R.id.NIF)
        val nifEdit = rootView!!.findViewById<EditText>(R.id.NIFEdit)

        if (isEditing) {
            userName.visibility = View.GONE
            userNameEdit.visibility = View.VISIBLE
            userEmail.visibility = View.GONE
            userEmailEdit.visibility = View.VISIBLE
            mobile.visibility = View.GONE
            mobileEdit.visibility = View.VISIBLE
            userPhoto.visibility = View.GONE
            userPhotoEdit.visibility = View.VISIBLE
            nif.visibility = View.GONE
            nifEdit.visibility = View.VISIBLE
            edit.text = resources.getString(R.string.cancelar)
            logout.text = resources.getString(R.string.concluir)
            // The editing state is persisted to preferences; goBack sets it back to false.
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply()
        } else {
            val name = userNameEdit.text.toString()
            // The name must be at least three characters after trimming. For example, " Al " trims
            // to "Al", which is length 2 and is rejected with a toast.
            if (name.trim().length < 3) {
                Toast.makeText(activity, getString(R.string.name_minimum), Toast.LENGTH_SHORT).show()
                return
            }
            // Validation uses the trimmed email, but updateUser sends the untrimmed text from the
            // field.
            if (userEmailEdit.text.toString().trim().isEmpty() || !Utils.validEmail(userEmailEdit.text.toString().trim())) {
                Toast.makeText(activity, getText(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                return
            }
            // The three trace arguments are null, so IS_PUBLIC is sent as false.
            updateUser(edit, logout, userPhoto, userPhotoEdit, userName, userNameEdit,
                    userEmail, userEmailEdit, mobile, mobileEdit, nif,
                    nifEdit, null, null,null)
        }
    }

    /**
     * Sends the edited user information to the back office
     *
     * @param edit          The edit/cancel button
     * @param logout        The logout/done button
     * @param userPhoto     Image view with the user photo itself
     * @param userPhotoEdit Image view with the small edit symbol beside the userPhoto
     * @param userName      Text view showing the user name
     * @param userNameEdit  Edit text field with the user name
     * @param userEmail     Text view showing the user email
     * @param userEmailEdit Edit text field with the user email
     * @param userPhone     Text view showing the user phone
     * @param userPhoneEdit Edit text field with the user phone
     */
    internal fun updateUser(edit: Button, logout: Button, userPhoto: ImageView,
                            userPhotoEdit: ImageView, userName: TextView, userNameEdit: EditText,
                            userEmail: TextView, userEmailEdit: EditText, userPhone: TextView,
                            userPhoneEdit: EditText, nif: TextView, nifEdit: EditText,
                            userTrace: TextView?, userTraceImage: LinearLayout?, userTraceEdit: Switch?) {
        // Shows the loading dialog before the request. The dialog stays up until something calls
        // enableDisableLoginsButton with true.
        enableDisableLoginsButton(rootView, false)
        val user = JsonObject()
        try {
            user.addProperty("Email", userEmailEdit.text.toString())
            user.addProperty("Name", userNameEdit.text.toString())
            val id = preferences.getInt("UserId", -1)
            // The back office receives the stored UserId as "Employee_ID"; that is -1 if no id is
            // stored.
            user.addProperty("Employee_ID", id)
            // The picture comes from preferences, not from the image views, so a photo shown but
            // not yet saved is not sent.
            user.addProperty("PICTURE", preferences.getString("ProfilePicture", null))
            user.addProperty("PHONE", userPhoneEdit.text.toString())
            // Without a switch, the profile is sent as not public.
            if (userTraceEdit == null)
                user.addProperty("IS_PUBLIC", false)
            else
                user.addProperty("IS_PUBLIC", userTraceEdit.isChecked)
            user.addProperty("vat", nifEdit.text.toString())

            // The listener receives every view, including the nullable trace ones, so it can
            // update the screen from the reply.
            App.getInstance().backOffice.updateUser(user, UpdateUserListener(this,
                    userName, userNameEdit, userEmail, userEmailEdit, userPhone,
                    userPhoneEdit, userPhoto, userPhotoEdit, nif, nifEdit,
                    logout, edit, userTrace, userTraceImage, userTraceEdit))

        } catch (e: Exception) {
            // An exception while building or sending is only printed, and the dialog shown above
            // is not dismissed here.
            e.printStackTrace()
        }

    }

    /**
     * Discards edits by copying the displayed values back into the edit fields, then returns the
     * screen to view mode.
     */
    fun goBack() {
        val edit = rootView!!.findViewById<Button>(R.id.editInfo)
        val logout = rootView!!.findViewById<Button>(R.id.logout)
        val userName = rootView!!.findViewById<TextView>(R.id.username)
        val userNameEdit = rootView!!.findViewById<EditText>(R.id.usernameEdit)

        val userEmail = rootView!!.findViewById<TextView>(R.id.email)
        val userEmailEdit = rootView!!.findViewById<EditText>(R.id.emailEdit)
        val mobile = rootView!!.findViewById<TextView>(R.id.phoneNumber)
        val mobileEdit = rootView!!.findViewById<EditText>(R.id.phoneNumberEdit)
        val nif = rootView!!.findViewById<TextView>(R.id.NIF)
        val nifEdit = rootView!!.findViewById<EditText>(R.id.NIFEdit)

        // Restoring from the text views means the next edit session starts from the last shown
        // values.
        userNameEdit.setText(userName.text)
        userEmailEdit.setText(userEmail.text)
        mobileEdit.setText(mobile.text)
        nifEdit.setText(nif.text)

        edit.text = resources.getString(R.string.edit_information)
        logout.setText(R.string.logout)

        userName.visibility = View.VISIBLE
        userNameEdit.visibility = View.GONE
        userEmail.visibility = View.VISIBLE
        userEmailEdit.visibility = View.GONE
        mobile.visibility = View.VISIBLE
        mobileEdit.visibility = View.GONE
        nif.visibility = View.VISIBLE
        nifEdit.visibility = View.GONE
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
    }

    /**
     * Fetches the image previously stored with the URL in shared preferences.
     * If error or no image found, shows a default avatar image
     *
     * @param userPhoto The image view where the photo should be loaded
     */
    internal fun fetchUserPicture(userPhoto: ImageView?) {
        // Loads the stored picture URL, or an empty string when no picture is stored.
        val profilePic = preferences.getString("ProfilePicture", "")

        // Glide.with(this) ties the request to this fragment's lifecycle. DiskCacheStrategy.ALL
        // caches both the original and the circle-cropped result.
        val picModel = Glide.with(this).load(profilePic).apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.login_template).circleCrop())

        // Throws if called with a null view.
        picModel.into(userPhoto!!)
    }

    /**
     * Routes results by request code: gallery, camera, Google sign-in, then Facebook.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IMAGE_FROM_GALLERY) {
            // A cancelled pick returns no data, and nothing happens.
            if (data != null && data.data != null) {
                var imageStream: InputStream?
                try {
                    imageStream = activity!!.contentResolver.openInputStream(data.data!!)
                    val selectedImage = BitmapFactory.decodeStream(imageStream)
                    // The stream is closed before the photo is handed on.
                    imageStream?.close()
                    changeUserPhoto(selectedImage)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                // Uses the MediaStore URI created in takeAPhoto, turned into a file path.
                val selectedImage = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, activity!!))
                // Nothing is decoded when the camera was cancelled
                if (selectedImage != null)
                    changeUserPhoto(selectedImage)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else if (requestCode == RC_SIGN_IN && isGooglePlayServicesAvailable(activity!!)) {
            // The Task returned from this call is always completed, no need to attach a listener.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // On success the account goes to handleGoogleSignInResult, which starts loginSocial.
            if (result != null && result.isSuccess) {
                val acct = result.signInAccount
                handleGoogleSignInResult(acct)
            } else {
                // A cancelled sign-in only dismisses the dialog, with no toast.
                if (result != null && result.status.statusCode == SIGN_IN_CANCELLED) {
                    enableDisableLoginsButton(rootView, true)
                    return
                }
                Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                enableDisableLoginsButton(rootView, true)
                // Any other failure shows login_error and also signs the Google client out;
                // LogoutResultLogger receives that result.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutResultLogger)
            }
        } else if (FacebookSdk.isFacebookRequestCode(requestCode))
            // Forwarding lets LoginManager deliver the outcome to the FacebookLoginCallback
            // registered in onCreate.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Codes 11 and 12 come from photoPickMethodDialog. Any other code, or a denied grant, shows
     * the permission_needed toast; for example, code 12 with a denial shows it instead of opening
     * the gallery.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 11 && Utils.checkGrantedPermissions(grantResults))
            takeAPhoto()
        else if (requestCode == 12 && Utils.checkGrantedPermissions(grantResults))
            chooseFromGallery()
        else
            Toast.makeText(activity!!, getString(R.string.permission_needed), Toast.LENGTH_SHORT).show()
    }

    /**
     * Launches the camera to take a photo, saved to a new MediaStore entry
     */
    fun takeAPhoto() {
        // Creates the MediaStore entry first and keeps its URI in the field, so the captured image
        // can be found when REQUEST_IMAGE_CAPTURE returns.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val contentValues = ContentValues()
        // The title is the app name followed by "_Photo_" and the current time in milliseconds.
        contentValues.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + "_Photo_" + System.currentTimeMillis())
        uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // With no camera app available, nothing starts, but the inserted entry and uri remain;
        // onDestroyView removes the file.
        if (intent.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Disables the photo picker, shows the loading dialog and starts the task that handles
     * the chosen photo. Images wider than tall are passed through rotateBitmap first.
     *
     * @param selectedBitmap The bitmap image to save
     */
    private fun changeUserPhoto(selectedBitmap: Bitmap) {
        // The browse view is disabled and handed to UpdateUserPhotoTask along with the bitmap.
        val browse = rootView!!.findViewById<FrameLayout>(R.id.browse_photo)
        val rotatedImg = Utils.rotateBitmap(selectedBitmap, 0)

        var imgBitmapToSend = selectedBitmap

        browse.isEnabled = false
        enableDisableLoginsButton(rootView, false)
        Log.d("BITMAP", " " + selectedBitmap.width + "/" + selectedBitmap.height)
        // Only landscape images use the rotated copy. For example, a 4000x3000 image is sent
        // rotated, while a 3000x4000 image is sent as is.
        if (selectedBitmap.width > selectedBitmap.height) {
            imgBitmapToSend = rotatedImg
        }

        UpdateUserPhotoTask(this, browse, imgBitmapToSend).execute()
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        // Returns true only when Play Services report SUCCESS.
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            // For resolvable errors, the Play Services error dialog is shown, but false is still
            // returned.
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }

        Log.i("GoogleServices version:", "" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        return true
    }

    /**
     * A null account does nothing, and the loading dialog is not touched.
     */
    private fun handleGoogleSignInResult(acct: GoogleSignInAccount?) {
        if (acct != null) {
            val name = acct.displayName
            val email = acct.email
            // With no profile photo, picture is null, which Gson records as a JSON null.
            val photoUrl = acct.photoUrl?.toString()
            Log.d(TAG, "---- GOOGLE ----")
            // displayName and email are dereferenced with !!, so an account missing either throws
            // here.
            Log.d(TAG, "Nome: " + name!!)
            Log.d(TAG, "Email: " + email!!)
            loginSocial(email, GOOGLE_PLUS_LOGIN_TYPE, name, photoUrl)
        }
    }

    /**
     * Creates the Facebook callback manager and registers FacebookLoginCallback with LoginManager.
     */
    private fun setFacebookCallback() {
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager!!, FacebookLoginCallback(this))
    }

    /*for logged state*/
    internal fun Logout(fromLogout: Int) {
        // Case 1 is a user-tapped logout: it notifies the back office and shows the logout toast.
        // Case 0 shows the deletion toast without calling the back office. Any other value does
        // neither.
        if (fromLogout == 1)
            App.getInstance().backOffice.logoutUser(null)
        val edit = preferences.edit()
        edit.remove("UserId")
        edit.remove("Username")
        edit.remove("Email")
        edit.remove("ProfilePicture")
        edit.remove("Phone")
        edit.remove("userPoiLikes")

        // Every key starting with "Option" is removed through App's preferences, each with its own
        // editor applied at once, separately from the batch applied below.
        val all = preferences.all
        for (entry in all.entries) {
            if ((entry.key as String).startsWith("Option")) {
                App.getInstance().preferences.edit().remove(entry.key as String).apply()
            }
        }
        edit.remove("IsPublic")
        edit.remove("Trace")
        edit.remove("GUID")
        edit.apply()

        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut()
        }
        // Signs the Google client out however the user logged in; LogoutResultCallback gets the
        // result.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(LogoutResultCallback)

        if (fromLogout == 1)
            Toast.makeText(activity, getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show()
        else if (fromLogout == 0)
            Toast.makeText(activity, getString(R.string.deleted_sucessfully), Toast.LENGTH_SHORT).show()

        // Rebuilds the screen, which now inflates the login layout because "UserId" is gone.
        updateLayout()
    }

    /**
     * The isAdded check keeps the activity cast from running when the fragment is not attached.
     * Otherwise it dismisses the dialog and asks MainActivity to start the profile fragment again.
     */
    fun updateLayout() {
        if (isAdded) {
            enableDisableLoginsButton(rootView, true)
            (activity as MainActivity).startUserProfileFrag()
        }
    }

    /**
     * Deletes the file behind a camera URI created in this fragment, whether or not the photo was
     * used.
     */
    override fun onDestroyView() {
        Log.d("ondestroy", "userprofile")
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Login"))
        if (uri != null) {
            val path = Utils.getRealPathFromURI(uri!!, activity!!)
            val fdelete = File(path)
            if (fdelete.exists()) {
                fdelete.delete()
            }
        }

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Connecting here makes sign-in and getLastLocation usable while the fragment is started.
        mGoogleApiClient!!.connect()
    }

    override fun onStop() {
        super.onStop()
        // Disconnecting in onStop matches the connect in onStart.
        mGoogleApiClient!!.disconnect()
    }

    /**
     * Only error code 16 is acted on: it shows an error toast and goes back. Other failures are
     * ignored.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        if (connectionResult.errorCode == 16) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            activity!!.onBackPressed()
        }
    }

    /**
     * Nothing waits for the connection; location is read on demand by the callers.
     */
    override fun onConnected(bundle: Bundle?) {

    }

    /**
     * Suspension is not handled; later calls use the client as it stands.
     */
    override fun onConnectionSuspended(i: Int) {

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Deliberately skips super; no state is saved
    }

    /**
     * The login type strings are sent to the back office as "loginType".
     */
    companion object {
        var TAG = "UserProfile"
        /**
         * The same fixed value is sent as the password for every social login.
         */
        private var PASSWORD = "password"
        private var CUSTOM_LOGIN_TYPE = "custom"
        var FACEBOOK_LOGIN_TYPE = "facebook"

        /**
         * This exact string is the loginType for Google accounts.
         */
        private var GOOGLE_PLUS_LOGIN_TYPE = "google+"

        val device: String
            get() {
                // Manufacturer, model and product joined by spaces.
                return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT
            }

        val androidVersion: String
            get() {
                return "API " + Build.VERSION.SDK_INT
            }

        /**
         * Returns "Code version " with the package's versionCode, or the literal string "null"
         * when the package lookup fails.
         */
        fun getVersionCode(context: Context): String {
            try {
                val manager = context.packageManager
                val info = manager.getPackageInfo(context.packageName, 0)
                return "Code version " + info.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return "null"
        }

        /**
         * <b>IMAGE_FROM_GALLERY</b>: Request code used when getting an image from the gallery
         * <p>
         * <b>REQUEST_IMAGE_CAPTURE</b>: Request code used to get an image from the camera
         * <p>
         * <b>RC_SIGN_IN</b>: Request code for the Google sign-in activity
         * <p>
         * <b>SIGN_IN_CANCELLED</b>: Status code returned when the user cancels the Google sign-in
         */
        private var IMAGE_FROM_GALLERY = 1
        /**
         * Each request code is matched in onActivityResult before the Facebook check.
         */
        private var REQUEST_IMAGE_CAPTURE = 2

        /**
         * RC_SIGN_IN must differ from the gallery and camera codes, since onActivityResult tests
         * them in that order.
         */
        private var RC_SIGN_IN = 9001
        /**
         * Compared with the result's status code to tell a cancelled sign-in from an error.
         */
        private var SIGN_IN_CANCELLED = 12501
    }
}
