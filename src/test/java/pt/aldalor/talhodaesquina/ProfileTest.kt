/*
 * Tests signing in and out, registration, password recovery, social sign-in, profile editing,
 * account deletion and settings. Each test starts a back office and launches `MainActivity` before
 * it runs, and the login screen is reached through the More tab. `signedInProfile` signs in with a
 * known customer and waits for the profile to settle, and several tests build on it. Social
 * sign-in reads its identity from system properties, which are cleared after each test. The
 * results are checked in the shared preferences, in toasts and error texts, and in what the server
 * recorded.
 */
package pt.aldalor.talhodaesquina

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import backoffice.BackOfficeServer
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.talhodaesquina.lists.DetailedList
import pt.aldalor.talhodaesquina.main_menu.More
import pt.aldalor.talhodaesquina.user_profile.ConfigurationFragment
import pt.aldalor.talhodaesquina.user_profile.UserProfile
import pt.aldalor.talhodaesquina.user_profile.UserRegister
import java.io.File

/** Login, register, forgot password; social login; profile; settings. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: BackOfficeServer
    /**
     * Launched in `start`, so every test begins on the home screen with the download done.
     */
    private lateinit var main: MainActivity
    private val preferences get() = App.instance.preferences

    @Before
    fun start() {
        server = startBackOffice()
        main = launchToMain()
    }

    @After
    fun stop() {
        // The social sign-in identities are passed through these system properties; they live for
        // the whole JVM, so they are cleared to keep one test's user out of the next.
        for (p in listOf("google.signin.email", "google.signin.name", "facebook.login.id", "facebook.login.name", "facebook.login.email")) System.clearProperty(p)
        server.stop()
    }

    private fun more(): View {
        main.findViewById<View>(R.id.action_more).performClick()
        return main.waitFor<More>().view!!
    }

    private fun loginScreen(): View {
        more().findViewById<View>(R.id.login_bt).performClick()
        return main.waitFor<UserProfile>().view!!
    }

    /**
     * `type` and `shown` look up a view by id under the receiver, so the same helpers work on the
     * login, register, profile and settings views.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.shown(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for the profile to settle: its loading dialog closes once the back office answers. */
    private fun settledProfile(): UserProfile {
        waitUntil("the profile") { (main.top() as? UserProfile)?.let { it.view != null && it.loadingBar?.isShowing == false } == true }
        return main.top() as UserProfile
    }

    private fun signedInProfile(): View {
        val login = loginScreen()
        // This email and password belong to a customer the server knows; the test expects a NIF of
        // 123456789 for them.
        login.type(R.id.form_email, "cliente@example.com")
        login.type(R.id.form_password, "segredo123")
        login.findViewById<View>(R.id.submit).performClick()
        // The logout button only exists on the signed-in profile, so its presence shows the login
        // finished before the profile's loading dialog is awaited.
        waitUntil("the profile") { (main.top() as? UserProfile)?.view?.findViewById<View>(R.id.logout) != null }
        val profile = settledProfile().view!!
        assertEquals("123456789", profile.shown(R.id.NIF))
        return profile
    }

    @Test
    fun loginShowsTheProfile() {
        val profile = signedInProfile()
        assertEquals(main.getString(R.string.login_efetuado), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Cliente Exemplo", "cliente@example.com", "910000001"), listOf(profile.shown(R.id.username), profile.shown(R.id.email), profile.shown(R.id.phoneNumber)))
        // The QR code is read back with ZXing: the bitmap's pixels are copied into an array and
        // decoded.
        val qr = (profile.findViewById<ImageView>(R.id.qr_code).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val card = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // The decoded text must hold the name, phone and email lines in that order; the whole text
        // is the failure message.
        assertTrue(card, card.contains("N:Cliente Exemplo\nTEL:910000001\nEMAIL:cliente@example.com\n"))
    }

    @Test
    fun loginChecksInTheCodesOrder() {
        val login = loginScreen()
        val error = login.findViewById<TextView>(R.id.error)
        val connectivity = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is saved first so it can be restored after the test simulates having
        // no connection.
        val network = (main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        login.findViewById<View>(R.id.submit).performClick()
        // With no network the submit stops at the connection check, before any field is checked.
        assertEquals(main.getString(R.string.no_internet), error.text.toString())
        connectivity.setActiveNetworkInfo(network)
        login.type(R.id.form_email, "cliente@")
        login.findViewById<View>(R.id.submit).performClick()
        // The checks then go in this order: an invalid email, then a missing password.
        assertEquals(main.getString(R.string.invalid_email), error.text.toString())
        login.type(R.id.form_email, "cliente@example.com")
        login.findViewById<View>(R.id.submit).performClick()
        assertEquals(main.getString(R.string.no_password), error.text.toString())
        // A known email with a wrong password and an unknown email must give two different refusal
        // texts from the server.
        for ((email, message) in listOf("cliente@example.com" to R.string.invalid_password, "outro@example.com" to R.string.dados_invalidos)) {
            login.type(R.id.form_email, email)
            login.type(R.id.form_password, "errada")
            login.findViewById<View>(R.id.submit).performClick()
            waitUntil("the refusal") { error.text.toString() == main.getString(message) }
        }
        // After every refusal no user id is stored.
        assertEquals(-1, preferences.getInt("UserId", -1))
    }

    @Test
    fun registerChecksThenCreatesTheAccount() {
        loginScreen().findViewById<View>(R.id.register).performClick()
        val register = main.waitFor<UserRegister>().view!!
        val error = register.findViewById<TextView>(R.id.error)
        // Each case fixes only the first failing rule: a two-letter name, then an email without a
        // domain, then a five-character password.
        for ((fields, message) in listOf(listOf("Al", "x", "1") to R.string.name_minimum, listOf("Alice", "x", "1") to R.string.invalid_email,
                listOf("Alice", "alice@example.com", "12345") to R.string.password_minimum)) {
            register.type(R.id.form_username, fields[0]); register.type(R.id.form_email, fields[1]); register.type(R.id.form_password, fields[2])
            register.findViewById<View>(R.id.submit).performClick()
            assertEquals(main.getString(message), error.text.toString())
        }
        // The privacy policy link opens an information page, and going back returns to the
        // register form with its fields kept.
        register.findViewById<View>(R.id.private_policy).performClick()
        val policy = main.waitFor<DetailedList>()
        waitUntil("the privacy policy") { texts(policy.view!!).contains("Política de privacidade") }
        main.onBackPressed()

        // Only the email and password fields are typed here, so the name stays "Alice" from the
        // last loop case. The form now passes the local checks, and the server must refuse the
        // existing email.
        register.type(R.id.form_email, "cliente@example.com"); register.type(R.id.form_password, "123456")
        register.findViewById<View>(R.id.submit).performClick()
        waitUntil("the refusal") { error.text.toString() == main.getString(R.string.email_already_exists) }
        // With a new email and a NIF the account is created, and the new name is stored as the
        // signed-in user.
        register.type(R.id.form_email, "alice@example.com"); register.type(R.id.form_NIF, "111222333")
        register.findViewById<View>(R.id.submit).performClick()
        waitUntil("the profile") { (main.top() as? UserProfile)?.view?.findViewById<View>(R.id.logout) != null }
        assertEquals("Alice", preferences.getString("Username", null))
    }

    @Test
    fun forgotPasswordSendsTheMailRequest() {
        loginScreen().findViewById<View>(R.id.forgot_password).performClick()
        waitUntil("the dialog") { latestDialog()?.isShowing == true }
        val dialog = latestDialog()!!
        // An unknown address gets the no-account toast, and a known one gets the success toast.
        for ((email, message) in listOf("ninguem@example.com" to R.string.forgot_password_no_account, "cliente@example.com" to R.string.forgot_password_success)) {
            dialog.findViewById<EditText>(R.id.edit_text).setText(email)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("the answer") { ShadowToast.getTextOfLatestToast() == main.getString(message) }
        }
        // Only the known address reached the server's password mails, and the dialog closes after
        // the success.
        assertEquals(listOf("cliente@example.com"), server.passwordMails)
        assertFalse(dialog.isShowing)
    }

    /**
     * Clicks a social login button and checks which activity it requests. It then runs that
     * activity with the same intent and hands its result code and intent back to `main`, as the
     * system would.
     */
    private fun socialLogin(button: Int, screen: Class<out Activity>) {
        waitUntil("the login screen") { (main.top() as? UserProfile)?.view?.findViewById<View>(button) != null }
        main.top()!!.view!!.findViewById<View>(button).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(screen.name, request.intent.component!!.className)
        val stand = Robolectric.buildActivity(screen, request.intent).setup().get()
        shadowOf(main).receiveResult(request.intent, shadowOf(stand).resultCode, shadowOf(stand).resultIntent)
    }

    @Test
    fun socialLoginsSignInThroughTheBackOffice() {
        // The Google identity is set before the click, so the result carries this user.
        System.setProperty("google.signin.email", "gil@example.com")
        System.setProperty("google.signin.name", "Gil Google")
        loginScreen()
        socialLogin(R.id.google_login, SignInHubActivity::class.java)
        waitUntil("the Google user") { preferences.getString("Username", null) == "Gil Google" }

        // The Google user is signed out with `Logout(1)` so that the Facebook login starts from a
        // signed-out state.
        settledProfile().Logout(1)
        System.setProperty("facebook.login.id", "4242")
        System.setProperty("facebook.login.name", "Fabia Face")
        socialLogin(R.id.facebook_login, FacebookActivity::class.java)
        waitUntil("the Facebook user") { preferences.getString("Email", null) == "4242@facebook.com" }
        assertEquals("Fabia Face", preferences.getString("Username", null))
    }

    @Test
    fun cancelledSocialLoginLeavesTheUserOut() {
        loginScreen()
        // No identity properties are set here, so neither login returns a user and no user id is
        // stored.
        socialLogin(R.id.google_login, SignInHubActivity::class.java)
        socialLogin(R.id.facebook_login, FacebookActivity::class.java)
        assertEquals(-1, preferences.getInt("UserId", -1))
    }

    @Test
    fun profileIsEditedAndItsPhotoChanged() {
        val profile = signedInProfile()
        profile.findViewById<View>(R.id.editInfo).performClick()
        profile.type(R.id.usernameEdit, "Por gravar")
        // Going back during an edit must leave the profile on top, hide the edit field and keep
        // the old name, so unsaved text is dropped.
        main.onBackPressed()
        assertTrue(main.top() is UserProfile)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.usernameEdit).visibility)
        assertEquals("Cliente Exemplo", profile.shown(R.id.username))

        profile.findViewById<View>(R.id.editInfo).performClick()
        profile.type(R.id.usernameEdit, "Cliente Novo")
        profile.type(R.id.NIFEdit, "999888777")
        // In edit mode this button saves, and the new name and NIF must reach both the screen and
        // the preferences.
        profile.findViewById<View>(R.id.logout).performClick()
        waitUntil("the saved details") { profile.shown(R.id.username) == "Cliente Novo" && preferences.getString("vat", null) == "999888777" }

        val photo = Uri.parse("content://media/photo.png")
        // The content resolver serves the placeholder file for this URI, so the picked photo can
        // be read without a real media store.
        shadowOf(main.contentResolver).registerInputStream(photo, File("stubs/backoffice/placeholder.png").inputStream())
        val before = preferences.getString("ProfilePicture", null)
        // `onActivityResult` is called with request code 1 and the photo URI; the stored picture
        // path must change to a server image for user 1.
        settledProfile().onActivityResult(1, Activity.RESULT_OK, Intent().setData(photo))
        waitUntil("the new photo") { preferences.getString("ProfilePicture", null) != before }
        assertTrue(preferences.getString("ProfilePicture", null)!!.contains("/images/user_1_"))
    }

    @Test
    fun unknownUserIsLoggedOutAndLogoutClearsTheUser() {
        signedInProfile().findViewById<View>(R.id.logout).performClick()
        waitUntil("the login screen") { (main.top() as? UserProfile)?.view?.findViewById<View>(R.id.form_email) != null }
        // Logout must remove every user key from the preferences.
        for (key in listOf("UserId", "Username", "Email", "Phone", "GUID")) assertFalse(key, preferences.contains(key))

        // A user id and GUID the server does not know are stored, and opening the profile must
        // sign that user out.
        preferences.edit().putInt("UserId", 999).putString("GUID", "x").commit()
        main.performTransaction(UserProfile())
        waitUntil("the logout") { !preferences.contains("UserId") }
    }

    @Test
    fun accountWithOpenOrdersIsKeptOtherwiseDeleted() {
        val profile = signedInProfile()
        val order = Order().apply { appUserId = 1; deliveryMethod = 1; paymentMethodNonce = "n"; products = LoadingScreen.takeAway.take(1).onEach { it.quantity = 1 } }
        // This order for user 1 is still open, so deleting the account must be refused.
        val id = (answer { App.instance.backOffice.createProductOrder(it, order, 0) } as String).toInt()
        profile.findViewById<View>(R.id.delete_account).performClick()
        latestCompatDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.cant_delete_with_request) }
        // Once the order's status is changed on the server, deletion must go through and remove
        // the user id.
        server.setOrderStatus(id, 4, "Entregue")
        profile.findViewById<View>(R.id.delete_account).performClick()
        latestCompatDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the deletion") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.deleted_sucessfully) }
        assertFalse(preferences.contains("UserId"))
    }

    @Test
    fun settingsChangeUnitNotificationsAndLanguage() {
        more().findViewById<View>(R.id.settings_btn).performClick()
        val settings = main.waitFor<ConfigurationFragment>().view!!
        settings.findViewById<View>(R.id.unit_measure_btn).performClick()
        // The item at position 1 selects miles, shown as "Mi"; toggling the switch stores
        // `UseNotifications` as false.
        latestCompatDialog().listView.performItemClick(null, 1, 1)
        assertEquals("Mi", settings.shown(R.id.selected_measure))
        settings.findViewById<Switch>(R.id.switch_notification).performClick()
        assertFalse(preferences.getBoolean("UseNotifications", true))

        settings.findViewById<View>(R.id.language_btn).performClick()
        val languages = latestCompatDialog().listView
        assertEquals(listOf("Português", "Espanhol", "Inglês"), (0..2).map { languages.adapter.getItem(it).toString() })
        // Choosing English finishes the activity and stores "en".
        languages.performItemClick(null, 2, 2)
        assertTrue(main.isFinishing)
        assertEquals("en", preferences.getString("Language", null))
        // The intent `main` started is used to launch the loading screen again, which downloads
        // the content in English, so the contacts item's title becomes "Contacts".
        val loading = Robolectric.buildActivity(LoadingScreen::class.java, shadowOf(main).nextStartedActivity).setup().get()
        clickDialog()
        waitUntil("the new download") { shadowOf(loading).peekNextStartedActivity() != null }
        assertEquals("Contacts", App.instance.database.getInfoItemsFiltered("category", "Contactos", -1, "orderValue", true)[0].title)
        // After this download the `ChangingLanguage` flag is no longer in the preferences.
        assertFalse(preferences.contains("ChangingLanguage"))
    }

    @Test
    fun downloadAllImagesShowsItsProgress() {
        more().findViewById<View>(R.id.settings_btn).performClick()
        val settings = main.waitFor<ConfigurationFragment>().view!!
        settings.findViewById<View>(R.id.download_everything_btn).performClick()
        latestCompatDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the progress") { latestCompatDialog().findViewById<View>(R.id.downloading_progress) != null }
        val loading = latestCompatDialog()
        // The expected total is the number of image rows, and the progress text must read that
        // number over itself once the dialog closes.
        val count = App.instance.database.imageDao.countOf()
        // Downloading every image can take long, so this wait is given a larger limit.
        waitUntil("every image", 30000) { !loading.isShowing }
        assertEquals("$count/$count", loading.findViewById<TextView>(R.id.downloading_progress)!!.text.toString())
    }
}
