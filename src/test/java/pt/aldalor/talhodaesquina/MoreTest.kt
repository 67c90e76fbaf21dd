/*
 * Tests the screens reached from the More tab: order history, notification history, information
 * pages and web pages. Each test builds state on the back office first, through `answer`-wrapped
 * calls or `server.data`, then opens `MainActivity` on the More tab and checks what the screens
 * show. `openMore` keeps the launched activity in `main`, and later steps use that field. The
 * static cart in `MainMenu` is cleared before each test, because reordering adds to it.
 */
package pt.aldalor.talhodaesquina

import android.app.AlertDialog
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backoffice.BackOfficeServer
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.talhodaesquina.lists.DetailedList
import pt.aldalor.talhodaesquina.main_menu.MainMenu
import pt.aldalor.talhodaesquina.main_menu.More
import pt.aldalor.talhodaesquina.notifications.NotificationsHistory
import java.util.TimeZone

/** Order history, notification history, information pages, web pages. */
@RunWith(RobolectricTestRunner::class)
class MoreTest {
    private lateinit var server: BackOfficeServer
    private lateinit var main: MainActivity
    /**
     * This is a getter, so each call reaches the back office client of the current application.
     */
    private val backOffice get() = App.instance.backOffice

    @Before
    fun start() {
        server = startBackOffice()
        // The cart and its subtotal are static in `MainMenu`, so they are cleared to keep an
        // earlier test's items out of the counts checked here.
        MainMenu.orderList.clear()
        MainMenu.subtotalPrice = 0f
    }

    @After
    fun stop() = server.stop()

    /**
     * Launches the app, switches to the More tab and returns that fragment's view; it also sets
     * `main`, so it must run before anything reads `main`.
     */
    private fun openMore(): View {
        main = launchToMain()
        main.findViewById<View>(R.id.action_more).performClick()
        return main.waitFor<More>().view!!
    }

    @Test
    fun orderHistoryShowsOrdersTheirDetailAndOrdersAgain() {
        signInCustomer()
        val userId = App.instance.preferences.getInt("UserId", -1)
        answer { backOffice.addUserAddress(it, Address().apply { appUserId = userId; postalCode = "4000-001" }) }
        // The address id is read back from the server, because the order below has to refer to an
        // address that already exists.
        val addressId = (answer { backOffice.getUserAddresses(it, userId) } as Addresses).addresses[0].id
        val more = openMore()
        val order = Order().apply {
            appUserId = userId; this.addressId = addressId; deliveryMethod = 0; paymentMethodNonce = "n"
            products = LoadingScreen.takeAway.take(2).onEach { it.quantity = 2 }
        }
        // The order is created directly on the back office with two take-away products at quantity
        // 2 each; the call answers with the new id as a string.
        val id = (answer { backOffice.createProductOrder(it, order, 0) } as String).toInt()
        // The status is changed on the server before the history is opened, so the row has to show
        // the delivered text and that status name.
        server.setOrderStatus(id, 4, "Entregue ao cliente")

        val history = more.findViewById<View>(R.id.order_history_btn).opens(R.id.order_container)
        val rows = history.findViewById<RecyclerView>(R.id.order_container)
        waitUntil("the order") { rows.childCount == 1 }
        val row = rows.getChildAt(0)
        // The row has to show a product name, the delivered status and the order total of 19.5€.
        assertTrue(texts(row).containsAll(listOf("Pão e manteiga", main.getString(R.string.delivery_delivered), "19.5€")))

        val detail = row.findViewById<View>(R.id.orders).opens(R.id.status_history_recyclerview)
        val statuses = detail.findViewById<RecyclerView>(R.id.status_history_recyclerview).adapter!!
        // The detail lists two status entries, one from when the order was created and one set
        // above.
        assertEquals(2, statuses.itemCount)
        // The second entry is bound by hand onto a new holder, because the recycler may not have
        // laid it out; the view it returns is then checked.
        val last = statuses.createViewHolder(rows, 0).also { statuses.bindViewHolder(it, 1) }.itemView
        assertTrue(texts(last).containsAll(listOf("Entregue ao cliente", main.getString(R.string.delivery_delivered))))
        assertEquals("2.5€", texts(detail.findViewById(R.id.delivery_fee_price))[0])
        detail.findViewById<View>(R.id.whatsapp).performClick()
        // The WhatsApp button opens a link to the shop's phone number.
        assertEquals("https://api.whatsapp.com/send?phone=351910000000", shadowOf(main).nextStartedActivity.dataString)

        // The product's price is changed on the server before reordering, so the expected subtotal
        // of 19.0 shows the cart takes the current price and not the one stored with the order.
        server.data.getAsJsonArray("products")[0].asJsonObject.addProperty("price", 3.0)
        row.findViewById<View>(R.id.orderhistory_btn).performClick()
        waitUntil("the cart") { MainMenu.orderList.size == 2 }
        // Each cart entry keeps the ordered quantity of 2 as its first value.
        assertEquals(listOf(2, 2), MainMenu.orderList.map { it.first })
        assertEquals(19.0f, MainMenu.subtotalPrice)

        // With the server stopped, opening the history has to show only the error toast; the
        // latest dialog stays the same object, so no new dialog is opened.
        server.stop()
        val before = latestDialog()
        more.findViewById<View>(R.id.order_history_btn).performClick()
        waitUntil("the error") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_message) }
        assertTrue(latestDialog() === before)
    }

    @Test
    fun statusTimesAreShownInTheDevicesZone() {
        // The default zone is changed for the whole JVM, so the old one is saved and put back in
        // `finally`.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val status = Gson().fromJson("{\"createdAt\":\"2026-01-01T10:00:00.000Z\"}", StatusHistory::class.java)
            // For example, 10:00 UTC is 19:00 in Tokyo (UTC+9), so the time is expected in the
            // device's zone and the month name in Portuguese.
            assertEquals("01 janeiro 19:00", status.getCreatedAt())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun notificationHistoryListsAndForgetsReadOnes() {
        val more = openMore()
        more.findViewById<View>(R.id.notification_history).performClick()
        val history = main.waitFor<NotificationsHistory>()
        val list = history.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // The wait needs both rows laid out on screen, since the swipe acts on child 0 of the
        // list.
        waitUntil("the notifications on one screen") { list.adapter!!.itemCount == 2 && list.childCount == 2 && texts(list).containsAll(listOf("Pratos do dia", "Promoção")) }
        swipe(list, 0, ItemTouchHelper.LEFT)
        waitUntil("the row to go") { list.adapter!!.itemCount == 1 && texts(list).contains("Promoção") }
        // After the swipe the server holds one notification, so the swipe must delete it on the
        // back office as well as from the list.
        val left = answer { backOffice.getNotificationHistory(it) } as List<*>
        assertEquals(1, left.size)
    }

    @Test
    fun informationPagesShowTheirThemeAndRefresh() {
        val more = openMore()
        more.findViewById<View>(R.id.chefs_btn).performClick()
        val page = main.waitFor<DetailedList>()
        val list = page.view!!.findViewById<ListView>(android.R.id.list)
        waitUntil("the chefs") { texts(list).containsAll(listOf("Chef Manuel", "Chef Rita")) }
        assertTrue(texts(page.view!!).contains("Chefs"))

        // Info item 102 gets a new title, a `lastUpdateAt` far in the future and seven images, so
        // a refresh has to fetch it again.
        server.data.getAsJsonArray("infos").first { it.asJsonObject.get("id").asInt == 102 }.asJsonObject.apply {
            addProperty("title", "Chef Rita Sousa"); addProperty("lastUpdateAt", "2099-01-01T00:00:00.000Z")
            add("images_many", Gson().toJsonTree((1..7).map { mapOf("url" to "images/info_102_$it.png") }))
        }
        val swipe = page.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // `setRefreshing` does not call the listener, so the listener is read from its field
        // through reflection and called directly.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitUntil("the refreshed page") { texts(list).contains("Chef Rita Sousa") }
        val many = list.adapter.getView(1, null, list)
        // The row with seven images shows a page counter starting at 1/7.
        assertEquals("1/7", (many.findViewById<View>(R.id.customPageIndicator) as android.widget.TextView).text.toString())
        // Reusing that row's view for the first row hides the counter, so a recycled view must not
        // keep it.
        assertEquals(View.GONE, list.adapter.getView(0, many, list).findViewById<View>(R.id.customPageIndicator).visibility)

        list.getChildAt(0).findViewById<View>(R.id.slider_fullscreen_bt).performClick()
        assertEquals("https://example.com/chefs", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun webPagesOpenWithTheirTitleAndUrl() {
        val more = openMore()
        more.findViewById<View>(R.id.facebook_btn).performClick()
        var web = main.waitFor<WebviewSimple>()
        assertTrue(texts(web.view!!).contains("Facebook"))
        // The Facebook button opens a web page with the same link the launch stored as
        // `PARAMS_FACEBOOKLINK`.
        assertEquals("https://facebook.example/talhodaesquina", web.arguments!!.getString("URL"))
        main.onBackPressed()

        // The menus in this container come from the back office; the first one is labelled
        // `Receitas`, and its page title is expected in upper case.
        val menus = main.waitFor<More>().view!!.findViewById<View>(R.id.dynamic_menu_container)
        assertTrue(texts(menus).contains("Receitas"))
        (menus as android.view.ViewGroup).getChildAt(0).performClick()
        web = main.waitFor<WebviewSimple>()
        assertTrue(texts(web.view!!).contains("RECEITAS"))
        assertFalse(web.arguments!!.getString("URL").isNullOrEmpty())
    }
}
