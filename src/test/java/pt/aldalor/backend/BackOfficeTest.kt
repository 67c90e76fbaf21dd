/*
 * Drives the back-office client against a local server that is started before each test and
 * stopped after it. Each test checks what a call answers and what it leaves in the database and
 * preferences, reading results through answer. Some tests first change server.data to shape what
 * the server sends. A null answer stands for success in the register, login, address and info
 * calls. Refusals come back as the server's quoted message, and "error" is the answer when nothing
 * replies.
 */
package pt.aldalor.backend

import backoffice.BackOfficeServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.database.tables.Address
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.BuildConfig
import pt.aldalor.talhodaesquina.answer
import pt.aldalor.talhodaesquina.startBackOffice

@RunWith(RobolectricTestRunner::class)
class BackOfficeTest {
    private lateinit var server: BackOfficeServer
    /**
     * These getters re-read App.instance on each access, so a test never holds on to the
     * application of an earlier Robolectric run.
     */
    private val backOffice get() = App.instance.backOffice
    private val preferences get() = App.instance.preferences

    @Before
    fun start() {
        server = startBackOffice()
    }

    @After
    fun stop() = server.stop()

    /**
     * Logs in with the custom login type and returns the answer as it comes: null once the user is
     * stored, otherwise the server's quoted message.
     */
    private fun login(email: String, password: String): Any? = answer {
        backOffice.loginUser(it, JsonObject().apply {
            addProperty("email", email); addProperty("password", password); addProperty("loginType", "custom")
        })
    }

    @Test
    fun tokenGivesTheUpdatePriority() {
        // The answer ranks the update. It is 0 with no newer version on the server, 1 once
        // versions.latest is 2, and 2 once versions.forced is also 2, so a forced update outranks
        // an available one.
        assertEquals(0, answer { backOffice.getToken(it) })
        server.data.getAsJsonObject("versions").addProperty("latest", 2)
        assertEquals(1, answer { backOffice.getToken(it) })
        server.data.getAsJsonObject("versions").addProperty("forced", 2)
        assertEquals(2, answer { backOffice.getToken(it) })
    }

    @Test
    fun infosOfAThemeAreStoredWithOptionsAndImages() {
        // The stored rows come back ascending by orderValue, Porto before Gaia. Each keeps its
        // options and has one linked image.
        assertNull(answer { backOffice.getInfos(it, "LocaisEntrega", 0, 100) })
        val infos = App.instance.database.getInfoItemsFiltered("category", "LocaisEntrega", -1, "orderValue", true)
        assertEquals(listOf("Porto", "Gaia"), infos.map { it.title })
        assertEquals("Porto", infos[0].optionsStored.first { it.name == "Subtitle" }.value)
        assertEquals(1, App.instance.database.lookupImagesFor(infos[0]).size)
        // a second download asks only for what changed since
        assertNull(answer { backOffice.getInfos(it, "LocaisEntrega", 0, 100) })
        // There are still two rows after the second download, so unchanged items are not stored
        // twice.
        assertEquals(2, App.instance.database.getInfoItemsFiltered("category", "LocaisEntrega", -1, "orderValue", true).size)
    }

    @Test
    fun productsByCategoryTagAndSearchArePaged() {
        // The categories come back in the server's order, checked by key.
        val categories = answer { backOffice.getProductCategories(it, 0, 200) } as ArrayList<*>
        assertEquals(listOf("MENU", "PRATOSDODIA", "OUTROS", "CARNES", "ENCHIDOS"), categories.map { (it as ProductCategory).key })
        // This paged call returns exactly these three products, in this order.
        val page1 = answer { backOffice.getProductsByCategory(it, 1, 3, 1) } as ArrayList<*>
        assertEquals(listOf("Bife do lombo", "Batata frita", "Prego no pão"), page1.map { (it as Product).name })
        val takeAway = answer { backOffice.searchProductsByTag(it, "Take-Away", 0, 200) } as ArrayList<*>
        assertTrue(takeAway.all { p -> (p as Product).productTags.any { it.name == "Take-Away" } })
        assertEquals(8, takeAway.size)
        // A part of a name, "chouri", is enough to match, and it finds one product.
        val found = answer { backOffice.searchProducts(it, "chouri", 0, 10) } as ArrayList<*>
        assertEquals(listOf("Chouriço assado"), found.map { (it as Product).name })
    }

    @Test
    fun registerAndLoginStoreTheUserAndRefuseWrongOnes() {
        val user = JsonObject().apply {
            addProperty("email", "nova@example.com"); addProperty("name", "Nova Cliente"); addProperty("password", "secreta1")
            addProperty("loginType", "custom"); addProperty("vat", "987654321")
        }
        // A null answer means the user was stored, with the name and VAT number kept in
        // preferences. Registering the same email with the same login type again answers with the
        // server's quoted refusal.
        assertNull(answer { backOffice.registerUser(it, user) })
        assertEquals("Nova Cliente", preferences.getString("Username", null))
        assertEquals("987654321", preferences.getString("vat", null))
        assertEquals("\"An App User already registered with that email address, with that login type.\"", answer { backOffice.registerUser(it, user) })

        // Preferences are emptied first, so the UserId and Email checked below can only have come
        // from this login.
        preferences.edit().clear().commit()
        assertNull(login("nova@example.com", "secreta1"))
        assertTrue(preferences.getInt("UserId", -1) > 0)
        assertEquals("nova@example.com", preferences.getString("Email", null))
        // A wrong password and an unknown email give different messages.
        assertEquals("\"Invalid login.\"", login("nova@example.com", "errada"))
        assertEquals("\"App User not found.\"", login("ninguem@example.com", "secreta1"))
    }

    @Test
    fun addressesAreAddedListedUpdatedAndDeletedUnlessOrdered() {
        login("cliente@example.com", "segredo123")
        val userId = preferences.getInt("UserId", -1)
        fun addresses() = (answer { backOffice.getUserAddresses(it, userId) } as Addresses).addresses
        for (postalCode in listOf("4000-001", "9000-001")) {
            // Both addresses are named Casa, so only the postal code differs, and it alone decides
            // the range flags checked below.
            answer { backOffice.addUserAddress(it, Address().apply { appUserId = userId; friendlyName = "Casa"; postalCode.let { p -> this.postalCode = p } }) }
        }
        // The destructuring relies on the addresses coming back in the order they were added.
        val (home, far) = addresses()
        // The first address added becomes primary. 4000-001 is in delivery range and 9000-001 is
        // not.
        assertTrue(home.isPrimary && !home.deliveryOutOfRange)
        assertTrue(far.deliveryOutOfRange)
        far.friendlyName = "Trabalho"
        assertNull(answer { backOffice.updateUserAddress(it, far) })
        assertEquals("Trabalho", addresses()[1].friendlyName)
        assertNull(answer { backOffice.deleteUserAddress(it, far.id, userId) })
        assertEquals(1, addresses().size)

        val order = Order().apply {
            appUserId = userId; addressId = home.id; deliveryMethod = 0; paymentMethodNonce = "nonce"
            products = (answer { backOffice.searchProducts(it, "Feijoada", 0, 1) } as List<Product>).onEach { it.quantity = 2 }
        }
        // The new order's id is answered as a string and is later turned into an Int for the
        // history call.
        val id = answer { backOffice.createProductOrder(it, order, 0) } as String
        // Once an order uses the address, the delete answers "403" instead of null.
        assertEquals("403", answer { backOffice.deleteUserAddress(it, home.id, userId) })

        val orders = answer { backOffice.getUserOrders(it) } as List<*>
        // Two of the one Feijoada found give a total of 24.5, and the order's first history entry
        // has status 0.
        assertEquals(24.5f, (orders[0] as Order).total)
        val history = answer { backOffice.getOrderHistory(id.toInt(), it) } as List<*>
        assertEquals(0, (history[0] as StatusHistory).newStatus)
    }

    @Test
    fun aBackOfficeThatIsDownGivesErrors() {
        server.stop()
        // With the server gone, these calls answer "error", while the delivery fee call answers 0.
        assertEquals("error", answer { backOffice.getProductCategories(it, 0, 10) })
        assertEquals(0f, answer { backOffice.getProductDeliveryFee(it) })
        assertEquals("error", answer { backOffice.getUserAddresses(it, 1) })
        assertEquals("error", answer { backOffice.getParamsItem(it) })
        BuildConfig.BASE_URL = server.url()
    }
}
