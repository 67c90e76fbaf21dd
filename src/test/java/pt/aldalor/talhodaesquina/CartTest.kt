/*
 * Walks the cart dialog of MainActivity from filling it to a placed order, against a local
 * back-office server. The cart state is kept in MainMenu's shared fields. Each test resets that
 * shared state and the payment flags, signs in, and adds addresses through the back-office client.
 * It then fills the cart directly and clicks through the dialogs, waiting on toasts, dialogs and
 * back-office answers. The payment tests first change the server's working hours so the chosen day
 * is open. They set or leave a paid flag to decide whether PayPal or the card payment succeeds.
 */
package pt.aldalor.talhodaesquina

import android.app.AlertDialog
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import backoffice.BackOfficeServer
import com.braintreepayments.api.PayPal
import com.stripe.android.Stripe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.talhodaesquina.main_menu.MainMenu
import pt.aldalor.talhodaesquina.payments.stripe.StripePayment
import java.util.Calendar

/** Cart, addresses, checkout and payment. */
@RunWith(RobolectricTestRunner::class)
class CartTest {
    private lateinit var server: BackOfficeServer
    private lateinit var main: MainActivity
    private val backOffice get() = App.instance.backOffice
    /**
     * This is read on each access, so it gives the id stored by the latest sign-in.
     */
    private val userId get() = App.instance.preferences.getInt("UserId", -1)

    @Before
    fun start() {
        server = startBackOffice()
        // MainMenu's cart and address list live outside any activity, so they would carry over
        // from one test to the next unless cleared here.
        MainMenu.orderList.clear()
        MainMenu.subtotalPrice = 0f
        MainMenu.addressList = null
    }

    @After
    fun stop() {
        // The paid flags that the payment tests set are put back, so the next test starts unpaid.
        PayPal.paid = false
        Stripe.paid = false
        server.stop()
    }

    /**
     * Signs the customer in, then adds one address for each postal code given, named Morada 0,
     * Morada 1 and so on, all in Porto.
     */
    private fun signIn(vararg postalCodes: String) {
        signInCustomer()
        for ((i, postalCode) in postalCodes.withIndex()) {
            answer { backOffice.addUserAddress(it, Address().apply { appUserId = userId; friendlyName = "Morada $i"; this.postalCode = postalCode; city = "Porto" }) }
        }
    }

    private fun fillCartAndOpen(): AlertDialog {
        main = launchToMain()
        // Two "Pão e manteiga" at 2.0 and one "Chouriço assado" at 6.5 give a subtotal of 10.5,
        // the figure the cart and payment tests expect.
        for ((quantity, name) in listOf(2 to "Pão e manteiga", 1 to "Chouriço assado")) {
            val product = LoadingScreen.takeAway.first { it.name == name }
            MainMenu.orderList.add(Pair(quantity, product))
            // The subtotal is kept in step by hand, since the items are added without going
            // through the detail screen.
            MainMenu.subtotalPrice += quantity * product.price
        }
        main.checkSeeCarrinho()
        return main.findViewById<View>(R.id.see_orders).opens(R.id.checkout_btn)
    }

    private fun text(dialog: AlertDialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun cartShowsTotalsRemovesSwipedLinesAndTakesPickUp() {
        val cart = fillCartAndOpen()
        // The 10.5 subtotal plus a 2.5 delivery fee gives 13.0.
        assertEquals("10.5€", text(cart, R.id.subtotal_price))
        assertEquals("2.5€", text(cart, R.id.delivery_fee_price))
        assertEquals("13.0€", text(cart, R.id.total_price))
        // The "on" switch drops the delivery fee, so the total falls to the subtotal of 10.5.
        cart.findViewById<View>(R.id.on).performClick()
        assertEquals("10.5€", text(cart, R.id.total_price))
        // Swiping row 0 to the left removes both "Pão e manteiga", which leaves 6.5.
        swipe(cart.findViewById(R.id.order_container), 0, ItemTouchHelper.LEFT)
        assertEquals("6.5€", text(cart, R.id.subtotal_price))
        assertEquals("6.5€", text(cart, R.id.total_price))
        // The "off" switch puts the fee back: 6.5 + 2.5 = 9.0.
        cart.findViewById<View>(R.id.off).performClick()
        assertEquals("9.0€", text(cart, R.id.total_price))
        assertEquals(1, MainMenu.orderList.size)
        // The reduced subtotal is also saved to preferences.
        assertEquals(6.5f, App.instance.preferences.getFloat("shoppingList_subtotal", 0f))
    }

    @Test
    fun savedCartIsRestoredOnceWhenTheScreenIsMadeAgain() {
        signIn()
        main = launchToMain()
        val product = LoadingScreen.takeAway.first { it.name == "Chouriço assado" }
        // A saved cart of two "Chouriço assado" worth 13 is written to preferences as Gson JSON.
        App.instance.preferences.edit().putString("shoppingList", com.google.gson.Gson().toJson(listOf(Pair(2, product))))
            .putFloat("shoppingList_subtotal", 13f).commit()
        // Starting MainActivity twice must restore the saved cart only once: one line of quantity
        // 2 and a subtotal of 13, not 26.
        repeat(2) { startMain(android.content.Intent()) }
        assertEquals(listOf(2), MainMenu.orderList.map { it.first })
        assertEquals(13f, MainMenu.subtotalPrice)
    }

    @Test
    fun addressesAreListedAddedAndChosen() {
        signIn("4000-001")
        val cart = fillCartAndOpen()
        // With a single address, the cart shows that address already chosen.
        assertEquals("Morada 0", text(cart, R.id.address_id))
        // From the address list, the add button opens an empty address editor.
        val editor = cart.findViewById<View>(R.id.seeMore_addresses).opens(R.id.add_address).findViewById<View>(R.id.add_address).opens(R.id.address_postal_code)
        editor.findViewById<EditText>(R.id.address_id).setText("Trabalho")
        editor.findViewById<EditText>(R.id.address_postal_code).setText("4100-200")
        // Saving the editor returns to the list, which now holds two addresses.
        val list = editor.findViewById<View>(R.id.add_address).opens(R.id.address_container).findViewById<RecyclerView>(R.id.address_container)
        assertEquals(2, MainMenu.addressList!!.addresses.size)
        waitUntil("two rows") { list.childCount == 2 }
        // Tapping row 1 chooses that address and reopens the cart showing it.
        val chosen = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.address_container).opens(R.id.checkout_btn)
        assertEquals("Trabalho", main.selectedAddress!!.friendlyName)
        assertEquals("Trabalho", text(chosen, R.id.address_id))
    }

    @Test
    fun addressesAreEditedAndDeletedUnlessOrdered() {
        signIn("4000-001", "4100-001")
        // This order is placed on the first address once the list has loaded, which marks that
        // address as in use.
        val ordered = Order().apply {
            appUserId = userId; deliveryMethod = 1; paymentMethodNonce = "n"; products = LoadingScreen.takeAway.take(1).onEach { it.quantity = 1 }
        }
        val cart = fillCartAndOpen()
        ordered.addressId = MainMenu.addressList!!.addresses[0].id
        answer { backOffice.createProductOrder(it, ordered, 0) }
        var list = cart.findViewById<View>(R.id.seeMore_addresses).opens(R.id.address_container).findViewById<RecyclerView>(R.id.address_container)
        waitUntil("the rows") { list.childCount == 2 }
        val before = latestDialog()
        // A left swipe on a row opens a new editor dialog filled with that row's address.
        swipe(list, 1, ItemTouchHelper.LEFT)
        val editor = latestDialog()!!
        assertTrue(editor !== before)
        assertEquals("4100-001", editor.findViewById<EditText>(R.id.address_postal_code).text.toString())
        editor.findViewById<EditText>(R.id.address_id).setText("Escritório")
        // Saving sends the new name. The waits below check it both on the server and in the
        // redrawn list.
        list = editor.findViewById<View>(R.id.add_address).opens(R.id.address_container).findViewById(R.id.address_container)
        waitUntil("the update") { (answer { backOffice.getUserAddresses(it, userId) } as pt.aldalor.backend.database.tables.Addresses).addresses[1].friendlyName == "Escritório" }
        waitUntil("the rows") { list.childCount == 2 }
        // A right swipe deletes a row. On row 0, whose address has an order, the app refuses with
        // a toast and the row comes back.
        swipe(list, 0, ItemTouchHelper.RIGHT)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.cant_delete_address_with_request) }
        waitUntil("the refused row back") { list.childCount == 2 }
        // On row 1, which has no order, the delete goes through and the server keeps only one
        // address.
        swipe(list, 1, ItemTouchHelper.RIGHT)
        waitUntil("the delete") { (answer { backOffice.getUserAddresses(it, userId) } as pt.aldalor.backend.database.tables.Addresses).addresses.size == 1 }
    }

    private fun checkout(cart: AlertDialog): AlertDialog {
        cart.findViewById<EditText>(R.id.additional_notes).setText("Sem pressa")
        // The checkout button opens the time picker. The date is then set to tomorrow, a day that
        // openDaily has made open.
        val picker = cart.findViewById<View>(R.id.checkout_btn).opens(R.id.time_picker)
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        picker.findViewById<DatePicker>(R.id.date_picker).updateDate(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DAY_OF_MONTH])
        return picker
    }

    private fun openDaily() {
        // Opens every working day from 9:00 to 13:00, with the hours stored as UTC times on the
        // epoch day.
        for (day in server.data.getAsJsonArray("workingHours")) day.asJsonObject.apply {
            addProperty("isClosed", false)
            addProperty("morningOpeningHours", "1970-01-01T09:00:00.000Z")
            addProperty("morningClosingHours", "1970-01-01T13:00:00.000Z")
        }
    }

    @Test
    fun paidPayPalOrderIsCreatedAndTheCartCleared() {
        openDaily()
        signIn("4000-001")
        val picker = checkout(fillCartAndOpen())
        // From the time picker, checkout opens the payment choice.
        val payment = picker.findViewById<View>(R.id.checkout_btn).opens(R.id.paypal_btn)
        // The flag is set before the click, so the PayPal call comes back paid.
        PayPal.paid = true
        payment.findViewById<View>(R.id.paypal_btn).performClick()
        waitUntil("the order") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.order_done) }
        val order = (answer { backOffice.getUserOrders(it) } as List<*>)[0] as Order
        assertEquals("Sem pressa", order.notes)
        // The total of 13.0 is the 10.5 subtotal plus the 2.5 delivery fee, and the order keeps
        // the notes typed at checkout.
        assertEquals(13.0f, order.total)
        assertTrue(MainMenu.orderList.isEmpty())
        // A paid order empties the cart and hides the cart button.
        assertEquals(View.GONE, main.findViewById<View>(R.id.see_orders).visibility)
    }

    @Test
    fun unpaidPaymentsKeepTheCart() {
        openDaily()
        signIn("4000-001")
        checkout(fillCartAndOpen()).findViewById<View>(R.id.checkout_btn).opens(R.id.paypal_btn).findViewById<View>(R.id.paypal_btn).performClick()
        // Without the paid flag the PayPal payment fails. The app shows its error toast, logs the
        // 13.0 amount under the Paypal tag, and keeps both cart lines.
        waitUntil("the PayPal error") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_taking_photo) }
        assertEquals("PayPal payment of 13.0 not completed", ShadowLog.getLogsForTag("Paypal").last().msg)
        assertEquals(2, MainMenu.orderList.size)

        checkout(main.findViewById<View>(R.id.see_orders).opens(R.id.checkout_btn)).findViewById<View>(R.id.checkout_btn).opens(R.id.stripe_btn).findViewById<View>(R.id.stripe_btn).performClick()
        // Robolectric records the activity the app asks to start but does not run it, so the
        // StripePayment intent is taken and set up here by hand.
        Robolectric.buildActivity(StripePayment::class.java, shadowOf(main).nextStartedActivity).setup()
        waitUntil("the card error") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.create_payment_failed) }
        assertEquals(2, MainMenu.orderList.size)
        // Neither failed payment creates an order on the server.
        assertTrue((answer { backOffice.getUserOrders(it) } as List<*>).isEmpty())
    }

    @Test
    fun paidCardOrderIsCreated() {
        openDaily()
        signIn("4000-001")
        checkout(fillCartAndOpen()).findViewById<View>(R.id.checkout_btn).opens(R.id.stripe_btn).findViewById<View>(R.id.stripe_btn).performClick()
        // The flag is set before StripePayment is set up, so the card payment succeeds.
        Stripe.paid = true
        Robolectric.buildActivity(StripePayment::class.java, shadowOf(main).nextStartedActivity).setup()
        waitUntil("the order") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.order_done) }
        assertEquals(1, (answer { backOffice.getUserOrders(it) } as List<*>).size)
        assertTrue(MainMenu.orderList.isEmpty())
    }

    @Test
    fun checkoutRefusesWithoutLoginAddressOrRange() {
        // fillCartAndOpen sets main. With no one signed in, checkout stops at a toast asking for a
        // login.
        fillCartAndOpen().findViewById<View>(R.id.checkout_btn).performClick()
        assertEquals(main.getString(R.string.needs_login), ShadowToast.getTextOfLatestToast())

        signIn()
        main.findViewById<View>(R.id.see_orders).opens(R.id.checkout_btn).findViewById<View>(R.id.checkout_btn).performClick()
        // Signed in but with no addresses, checkout shows a dialog asking for one.
        assertEquals(main.getString(R.string.must_select_an_address), shadowOf(latestDialog()).message.toString())

        answer { backOffice.addUserAddress(it, Address().apply { appUserId = userId; friendlyName = "Longe"; postalCode = "9000-001" }) }
        // The address was added only on the back office, so the list the cart reads from MainMenu
        // is reloaded by hand.
        MainMenu.addressList = answer { backOffice.getUserAddresses(it, userId) } as pt.aldalor.backend.database.tables.Addresses
        var cart = main.findViewById<View>(R.id.see_orders).opens(R.id.checkout_btn)
        // With only the out-of-range 9000-001 address, the cart shows the out-of-range notice, and
        // checkout warns instead of going on.
        assertEquals(View.VISIBLE, cart.findViewById<View>(R.id.address_out_of_range).visibility)
        cart.findViewById<View>(R.id.checkout_btn).performClick()
        assertEquals(main.getString(R.string.warning_message_address_out_of_bounds), shadowOf(latestDialog()).message.toString())

        cart = main.findViewById<View>(R.id.see_orders).opens(R.id.checkout_btn)
        // Choosing pick-up with "on" lifts the range check, and checkout reaches the time picker.
        cart.findViewById<View>(R.id.on).performClick()
        cart.findViewById<View>(R.id.checkout_btn).opens(R.id.time_picker)
    }

    @Test
    fun timeSlotsFollowTheChosenDay() {
        signIn("4000-001")
        val days = server.data.getAsJsonArray("workingHours")
        val base = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        fun dayAfter(n: Int) = (base.clone() as Calendar).apply { add(Calendar.DATE, n) }
        // Sets up tomorrow and the two days after it. workingHours is indexed by DAY_OF_WEEK - 1,
        // so Sunday (1) is entry 0 and Monday (2) is entry 1.
        for (n in 0..2) days[dayAfter(n)[Calendar.DAY_OF_WEEK] - 1].asJsonObject.apply {
            // Day 0 gets a morning and an evening, day 1 gets only the morning, and day 2 is
            // closed.
            addProperty("isClosed", n == 2)
            addProperty("morningOpeningHours", "1970-01-01T09:00:00.000Z")
            addProperty("morningClosingHours", "1970-01-01T12:30:00.000Z")
            addProperty("eveningOpeningHours", if (n == 0) "1970-01-01T15:00:00.000Z" else null)
            addProperty("eveningClosingHours", if (n == 0) "1970-01-01T17:00:00.000Z" else null)
        }
        val picker = fillCartAndOpen().findViewById<View>(R.id.checkout_btn).opens(R.id.time_picker)
        val date = picker.findViewById<DatePicker>(R.id.date_picker)
        // The hour column is the TimePicker's inner NumberPicker, found by the platform id named
        // hour.
        val hours = picker.findViewById<View>(R.id.time_picker).findViewById<NumberPicker>(android.content.res.Resources.getSystem().getIdentifier("hour", "id", "android"))
        // The hours offered are the whole hours that start before closing. So 9:00 to 12:30 gives
        // 9 to 12, and 15:00 to 17:00 adds 15 and 16 but not 17.
        for ((n, expected) in listOf(0 to listOf("9", "10", "11", "12", "15", "16"), 1 to listOf("9", "10", "11", "12"))) {
            val day = dayAfter(n)
            date.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            assertEquals(expected, hours.displayedValues.toList())
        }
        val closedDay = dayAfter(2)
        date.updateDate(closedDay[Calendar.YEAR], closedDay[Calendar.MONTH], closedDay[Calendar.DAY_OF_MONTH])
        // A closed day shows the closed notice, and checkout refuses it with a toast.
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.closed).visibility)
        picker.findViewById<View>(R.id.checkout_btn).performClick()
        assertEquals(main.getString(R.string.closed_facilities), ShadowToast.getTextOfLatestToast())
    }
}
