/*
 * Tests `MainActivity`'s handling of notification links, bottom navigation, the back key and the
 * banner area, against a back office that is started before each test and stopped after it.
 * Notification extras are passed either through the loading screen's intent or straight to
 * `onNewIntent`, and the test checks which fragment ends up on top. The banner tests open a detail
 * screen so the banner area appears. They then check the print and click counts stored in
 * `publicityDao` and which publicity a `BannerRunnable` picks next.
 */
package pt.aldalor.talhodaesquina

import android.content.Intent
import android.view.View
import android.widget.ImageButton
import backoffice.BackOfficeServer
import com.google.gson.Gson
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.talhodaesquina.calendar.CalendarDetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.CardListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SearchFragment
import pt.aldalor.talhodaesquina.main_menu.MainMenu
import pt.aldalor.talhodaesquina.main_menu.More

/** Notification links, navigation, banners and ads. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: BackOfficeServer

    @Before
    fun start() {
        server = startBackOffice()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun notificationOpensTheInfoItNames() {
        // These extras name an info item and its category, and the app is expected to open that
        // item's detail once loading ends.
        val loading = Robolectric.buildActivity(LoadingScreen::class.java,
            Intent().putExtra("Notification_InfoId", 101).putExtra("Notification_Category", "Chefs")).setup().get()
        clickDialog()
        waitUntil("MainActivity to start") { shadowOf(loading).peekNextStartedActivity() != null }
        val main = startMain(shadowOf(loading).nextStartedActivity)
        val detail = main.waitFor<InfoDetailFragment>()
        assertTrue(texts(detail.view!!).contains("Chef Manuel"))
        // The storage permission is granted before sharing, and the share is expected to start a
        // chooser that wraps a plain-text intent.
        shadowOf(main.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        detail.view!!.findViewById<View>(R.id.share_button).performClick()
        assertEquals("text/plain", shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun calendarNotificationOpensOnlyAStoredEntry() {
        val main = launchToMain()
        // `onNewIntent` is called through reflection. While no calendar entry with id 7 is stored,
        // the app must stay on `MainMenu` instead of opening a detail.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent", ClassParameter.from(Intent::class.java, Intent().putExtra("Notification_CalendarId", 7)))
        assertTrue(main.top() is MainMenu)
        App.instance.database.calendarDao.create(CalendarItem().apply { id = 7; title = "Feira do fumeiro" })
        // The same intent is sent again after the entry is created, and this time the calendar
        // detail must open.
        ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent", ClassParameter.from(Intent::class.java, Intent().putExtra("Notification_CalendarId", 7)))
        val detail = main.waitFor<CalendarDetailFragment>()
        assertTrue(texts(detail.view!!).contains("Feira do fumeiro"))
    }

    @Test
    fun bottomNavigationAndBack() {
        val main = launchToMain()
        // Each bottom navigation button must put its own fragment on top, and the take-away list
        // must fill with products from the server.
        main.findViewById<View>(R.id.action_search).performClick()
        main.waitFor<SearchFragment>()
        main.findViewById<View>(R.id.action_delivery).performClick()
        val takeAway = main.waitFor<CardListFragment>()
        waitUntil("the take-away products") { texts(takeAway.view!!).contains("Pão e manteiga") }
        main.findViewById<View>(R.id.action_more).performClick()
        main.waitFor<More>()
        main.findViewById<View>(R.id.action_home).performClick()
        main.waitFor<MainMenu>()

        // A web page opened on top hides the bottom navigation, and going back must bring it back
        // along with `MainMenu`.
        main.performTransaction(WebviewSimple().apply { arguments = android.os.Bundle().apply { putString("INFO_THEME", "Facebook"); putString("URL", "about:blank") } })
        main.waitFor<WebviewSimple>()
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottom_navigation).visibility)
        main.onBackPressed()
        assertTrue(main.top() is MainMenu)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottom_navigation).visibility)

        // From the home screen, the first back press only shows a toast and the second one
        // finishes the activity.
        main.onBackPressed()
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /**
     * Opens the detail of the first take-away product and waits until its view exists, since the
     * banner tests need a screen that shows banners.
     */
    private fun openDetail(main: MainActivity) {
        Utils.startDetailFragment(main, LoadingScreen.takeAway[0], "Take-Away")
        waitUntil("the detail") { main.top()?.view != null }
    }

    @Test
    fun houseBannersShowCountAndOpenTheirLink() {
        val main = launchToMain()
        openDetail(main)
        val banner = main.findViewById<ImageButton>(R.id.mainActivityBanner)
        // The wait needs both a visible banner and at least one stored print for publicity 1,
        // because the print is counted when the banner turns.
        waitUntil("the banner") { banner.visibility == View.VISIBLE && App.instance.database.publicityDao.queryForId(1).numberOfPrints > 0 }
        banner.performClick()
        // One click has to store exactly one click and open the publicity's link.
        assertEquals(1, App.instance.database.publicityDao.queryForId(1).numberOfClicks)
        assertEquals("https://example.com/promo", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun withoutHouseBannersTheAdShows() {
        // Every publicity is made inactive, so the banner area has no house banner and must show
        // an ad instead.
        for (publicity in server.data.getAsJsonArray("publicity")) publicity.asJsonObject.addProperty("active", false)
        val main = launchToMain()
        openDetail(main)
        waitUntil("the ad") { texts(main.findViewById(R.id.mainActivityBannerLayout)).contains("Ad") }
        // Stopping and restarting the banners must keep the ad showing.
        main.stopBanners()
        main.showBanners()
        assertTrue(texts(main.findViewById(R.id.mainActivityBannerLayout)).contains("Ad"))
    }

    @Test
    fun bannersTurnByWeight() {
        val main = launchToMain()
        // Two publicities with ids 10 and 11 are built with weights 3 and 1, so in five turns id
        // 10 shows three times, then id 11 once, then id 10 again.
        val items = listOf(3, 1).mapIndexed { i, weight -> Gson().fromJson("{\"id\":${i + 10},\"weight\":$weight,\"url\":\"x\"}", Publicity::class.java) }
        val task = BannerTask(main, items.toMutableList(), main.findViewById(R.id.mainActivityBanner))
        // `ID_LISTA` and `WEIGHT_CONTROL` are reset so that turning starts at the first item with
        // no weight used.
        main.preferences.edit().putInt("ID_LISTA", 0).putInt("WEIGHT_CONTROL", 0).commit()
        val shown = (1..5).map {
            // The index is read before `run()`, so it names the item that this run shows; the
            // stored value then moves on for the next turn.
            val id = main.preferences.getInt("ID_LISTA", 0)
            BannerRunnable(task).run()
            items[id].id
        }
        assertEquals(listOf(10, 10, 10, 11, 10), shown)
        // Item 0 is shown four times in the five runs, so four prints are counted on it.
        assertEquals(4, items[0].numberOfPrints)
    }
}
