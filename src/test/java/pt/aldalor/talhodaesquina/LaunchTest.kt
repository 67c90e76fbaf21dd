/*
 * Tests the launch screen and the first download against a back office started before each test
 * and stopped after it. Each test first changes the served data or the stored preferences to pick
 * a launch path. Paths covered are the first download, an optional update, a forced update, a
 * failed download and a later launch with stored content. The tests then check what the user sees
 * and what reaches the preferences, the database or the server. On most paths a dialog has to be
 * clicked before loading goes on.
 */
package pt.aldalor.talhodaesquina

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import backoffice.BackOfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.talhodaesquina.main_menu.MainMenu

/** The launch and first download. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A new back office is started for every test, so changes a test makes to `server.data` do not
     * carry into the next one.
     */
    private lateinit var server: BackOfficeServer
    /**
     * This is a getter, so each read goes through the current `App.instance` instead of keeping a
     * reference from an earlier test's application.
     */
    private val preferences get() = App.instance.preferences

    @Before
    fun start() {
        server = startBackOffice()
    }

    @After
    fun stop() = server.stop()

    /**
     * `setup()` runs the activity through its whole start lifecycle, so the loading screen has
     * shown its first dialog by the time this returns.
     */
    private fun startLoading(): LoadingScreen = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()

    private fun dialogMessage() = shadowOf(latestDialog()).message.toString()

    @Test
    fun firstLaunchDownloadsAndShowsHome() {
        val main = launchToMain()
        // The home screen has to list the category names and a take-away product, which proves the
        // download finished and the data was shown.
        waitUntil("categories and take-away") { main.texts().containsAll(listOf("Menu", "Pratos do dia", "Pão e manteiga")) }
        // the highlights slider shows the first of today's highlights
        assertTrue(main.texts().containsAll(listOf("Chouriço assado", "6.5€/un")))
        // Every theme in the build list must have at least one info item after the download; the
        // theme name is the assertion message, so a failure names the missing theme.
        for (theme in BuildConfig.THEMES_ARRAY_NOT_PARSED) {
            assertTrue(theme, App.instance.database.getInfoItemsFiltered("category", theme, -1, "orderValue", true).isNotEmpty())
        }
        // Back office parameters are stored in the preferences under a `PARAMS_` prefix, and the
        // Facebook link is one of them.
        assertEquals("https://facebook.example/talhodaesquina", preferences.getString("PARAMS_FACEBOOKLINK", null))
        val token = preferences.getString("NotificationCode", null)!!
        // The token kept locally as `NotificationCode` has to show up among the tokens the server
        // received, so the app is expected to post the same token it stores.
        waitUntil("the push token to be posted") { server.pushTokens.any { it.get("token").asString == token } }
    }

    @Test
    fun splashShowsVersionAndProgress() {
        val loading = startLoading()
        assertEquals("v.1.16", loading.findViewById<TextView>(R.id.appVersion).text)
        // On a first launch the Wi-Fi advice dialog comes first, and the download only starts
        // after it is clicked.
        assertEquals(loading.getString(R.string.wifi_is_recommended), dialogMessage())
        clickDialog()
        waitUntil("the download") { shadowOf(loading).peekNextStartedActivity() != null }
        // Once the next activity is queued, the progress text must read 100%.
        assertEquals("100%", loading.findViewById<TextView>(R.id.downloading_progress).text)
    }

    @Test
    fun normalUpdateLetsTheUserContinue() {
        // The served `latest` version is raised, so the app should offer an update that the user
        // may decline.
        server.data.getAsJsonObject("versions").addProperty("latest", 2)
        val loading = startLoading()
        clickDialog()
        waitUntil("the update dialog") { dialogMessage() == loading.getString(R.string.updates_normal) }
        // Declining with the negative button must still let `MainActivity` start and must store
        // the normal update priority.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        waitUntil("MainActivity to start") { shadowOf(loading).peekNextStartedActivity() != null }
        assertEquals(UPDATE_NORMAL, preferences.getInt("UPDATE_PRIORITY", -1))
    }

    @Test
    fun forcedUpdateOnlyLetsTheUserUpdateOrExit() {
        // The `forced` entry is raised here, so this time the dialog must not let the user go on.
        server.data.getAsJsonObject("versions").addProperty("forced", 2)
        val loading = startLoading()
        clickDialog()
        waitUntil("the update dialog") { dialogMessage() == loading.getString(R.string.updates_forced) }
        // In the forced case the negative button is labelled exit instead of offering to continue.
        assertEquals(loading.getString(R.string.exit), latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(loading.isFinishing)
        // No activity is started after exit, so the user cannot get past a forced update.
        assertEquals(null, shadowOf(loading).peekNextStartedActivity())
    }

    @Test
    fun firstLaunchWithoutBackOfficeOffersRetryOrExit() {
        // The server is stopped before launch, so a first launch has no stored content to fall
        // back on.
        server.stop()
        val loading = startLoading()
        clickDialog()
        waitUntil("the error dialog") { dialogMessage() == loading.getString(R.string.failed_to_download) }
        clickDialog()
        // The retry has to fail in the same way, so the test waits until the same error dialog is
        // showing again before choosing exit.
        waitUntil("the retry to fail too") { latestDialog()!!.isShowing && dialogMessage() == loading.getString(R.string.failed_to_download) }
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(loading.isFinishing)
    }

    @Test
    fun laterLaunchWithoutBackOfficeGoesOnWithStoredContent() {
        // The preferences are set up as if an earlier launch had already stored its content, so no
        // Wi-Fi dialog is expected and nothing is clicked.
        preferences.edit().putBoolean("FIRST_TIME", false).putInt("VERSION_CODE", 1).commit()
        // The static category list is given an empty value before this launch, which downloads
        // nothing.
        LoadingScreen.productCategories = listOf()
        server.stop()
        val loading = startLoading()
        waitUntil("MainActivity to start") { shadowOf(loading).peekNextStartedActivity() != null }
        val main = startMain(shadowOf(loading).nextStartedActivity)
        waitUntil("the home screen") { main.texts().contains(main.getString(R.string.see_all)) }
    }

    @Test
    fun signedInUserGetsTheirAddresses() {
        signInCustomer()
        val userId = preferences.getInt("UserId", -1)
        // `answer` wraps a callback-style back office call so the address exists on the server
        // before launch.
        answer { App.instance.backOffice.addUserAddress(it, Address().apply { appUserId = userId; friendlyName = "Casa"; postalCode = "4000-100" }) }
        // `addressList` is static and outlives the test, so it is reset to null; otherwise the
        // wait below could pass on an earlier test's value.
        MainMenu.addressList = null
        launchToMain()
        waitUntil("the addresses") { MainMenu.addressList != null }
        assertEquals("Casa", MainMenu.addressList!!.addresses[0].friendlyName)
    }

    @Test
    fun activeInterstitialsShowInTurnAndCountPrints() {
        // The third publicity entry is made active with `autoClose` off, so it stays until closed,
        // and a copy with id 4 is added so that two interstitials take turns.
        val interstitial = server.data.getAsJsonArray("publicity")[2].asJsonObject
        interstitial.addProperty("active", true)
        interstitial.addProperty("autoClose", false)
        server.data.getAsJsonArray("publicity").add(interstitial.deepCopy().apply { addProperty("id", 4) })

        val first = startLoading()
        clickDialog()
        waitUntil("the interstitial") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.fullScreenBanner) != null }
        val banner: Dialog = ShadowDialog.getLatestDialog()
        // Showing an interstitial counts one print for the entry with id 3.
        assertEquals(1, App.instance.database.publicityDao.queryForId(3).numberOfPrints)
        banner.findViewById<View>(R.id.closeFullScreenBanner).performClick()
        waitUntil("MainActivity to start") { shadowOf(first).peekNextStartedActivity() != null }

        // The second launch is marked as not the first, so no dialog has to be clicked and the
        // next interstitial in turn shows.
        preferences.edit().putBoolean("FIRST_TIME", false).commit()
        startLoading()
        waitUntil("the next interstitial") { App.instance.database.publicityDao.queryForId(4).numberOfPrints == 1 }
        // After two launches the turn counter stored as `INTER_ORDER` reads 2.
        assertEquals(2, preferences.getInt("INTER_ORDER", 0))
    }
}
