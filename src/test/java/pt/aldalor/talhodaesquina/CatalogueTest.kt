/*
 * Exercises the catalogue screens of MainActivity against a local back-office server. These are
 * the home slider and its refresh, the category rows, paged lists, search, the see-all grid, and
 * the product detail with its cart buttons. Each test starts the server, empties MainMenu's shared
 * cart and launches to the main screen. Tests then click views, wait for the fragment they expect
 * with waitFor, and poll with waitUntil until the expected texts appear. Several read fragments'
 * private fields such as page and loadingPage, or call a SwipeRefreshLayout's private listener, to
 * drive paging and refresh without touch events.
 */
package pt.aldalor.talhodaesquina

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backoffice.BackOfficeServer
import com.google.gson.JsonArray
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
import org.robolectric.util.ReflectionHelpers
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.talhodaesquina.lists.small_rows_list.CardListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.CategoryListFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.ProductDetailFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SearchFragment
import pt.aldalor.talhodaesquina.lists.small_rows_list.SeeAllCategoriesFragment
import pt.aldalor.talhodaesquina.main_menu.MainMenu

/** Home, categories and product lists, search, product detail and the cart. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private lateinit var server: BackOfficeServer
    private lateinit var main: MainActivity

    @Before
    fun start() {
        server = startBackOffice()
        // The cart is shared through MainMenu, so it is emptied before launching.
        MainMenu.orderList.clear()
        MainMenu.subtotalPrice = 0f
        main = launchToMain()
    }

    @After
    fun stop() = server.stop()

    private fun shown(fragment: androidx.fragment.app.Fragment) = texts(fragment.view!!)

    @Test
    fun homeSliderOpensTheHighlightAndPullRefreshes() {
        // Tapping the slider's first page opens the detail of its product, "Chouriço assado".
        val slider = main.findViewById<SliderLayout>(R.id.image_slider_main)
        ((slider.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        val detail = main.waitFor<ProductDetailFragment>()
        assertTrue(shown(detail).contains("Chouriço assado"))
        main.onBackPressed()

        // The server data is changed before the refresh, so the new category title can only come
        // from the refresh's answers.
        server.data.getAsJsonArray("categories")[0].asJsonObject.addProperty("title", "Menu da casa")
        server.data.getAsJsonArray("products")[1].asJsonObject.add("images", JsonArray())
        val home = main.waitFor<MainMenu>()
        val swipe = home.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        swipe.isRefreshing = true
        // Calls the layout's private listener as a pull would, since no gesture is made.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitUntil("the refreshed categories") { shown(home).contains("Menu da casa") && !swipe.isRefreshing }
        assertEquals("Costeleta de novilho", home.view!!.findViewById<TextView>(R.id.title_main).text.toString())
    }

    @Test
    fun homeRefreshAnsweredAfterLeavingHomeIsDropped() {
        val swipe = main.waitFor<MainMenu>().view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh starts, then search is opened before the refresh's answers arrive.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        main.findViewById<View>(R.id.action_search).performClick()
        main.waitFor<SearchFragment>()
        // Waits a full two seconds so that any late answer arrives. Search must still be on top
        // afterwards, so answers meant for a home screen that is gone change nothing.
        val end = System.currentTimeMillis() + 2000
        waitUntil("the refresh's answers") { System.currentTimeMillis() > end }
        assertTrue(main.top() is SearchFragment)
    }

    @Test
    fun menuCategoryFillsItsRowsByTagKey() {
        val products = server.data.getAsJsonArray("products").map { it.asJsonObject }
        val tags = products.map { it.get("productTags") }
        // Every product's tags are saved and then emptied, so the menu category first finds
        // nothing and shows its empty message.
        products.forEach { it.add("productTags", JsonArray()) }
        val moods = main.findViewById<RecyclerView>(R.id.recycler_view_mood)
        moods.getChildAt(0).performClick()
        val rows = main.waitFor<CategoryListFragment>()
        val v = rows.view!!
        waitUntil("the empty message") { v.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        // The tags are put back and the rows refreshed. Each row is filled from the products that
        // carry its tag key.
        products.zip(tags).forEach { (product, tag) -> product.add("productTags", tag) }
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(v.findViewById(R.id.swipe_refresh), "mListener").onRefresh()
        waitUntil("the rows") { shown(rows).containsAll(listOf("Couvert", "Pão e manteiga", "Entradas", "Chouriço assado")) }
        assertEquals(View.GONE, v.findViewById<View>(R.id.empty).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.category_container1).visibility)
        // Rows 1 and 7 each hold exactly one product.
        assertEquals(1, v.findViewById<RecyclerView>(R.id.list_category1).adapter!!.itemCount)
        assertEquals(1, v.findViewById<RecyclerView>(R.id.list_category7).adapter!!.itemCount)

        // The second row's see-more button opens a card list holding only that row's one product.
        v.findViewById<View>(R.id.seeMore_category2).performClick()
        val list = main.waitFor<CardListFragment>()
        waitUntil("the row's products") { shown(list).contains("Chouriço assado") }
        assertEquals(1, list.view!!.findViewById<RecyclerView>(R.id.card_list).adapter!!.itemCount)
    }

    @Test
    fun otherCategoriesListTheirProductsAndSeeAllShowsEveryCategory() {
        Utils.startFilteredListFragment(main, "Carnes", 4)
        val list = main.waitFor<CardListFragment>()
        waitUntil("the category's products") { shown(list).containsAll(listOf("Entrecosto", "Picanha")) }
        main.onBackPressed()

        main.findViewById<View>(R.id.seeMore_categories).performClick()
        val all = main.waitFor<SeeAllCategoriesFragment>()
        waitUntil("every category") { shown(all).containsAll(listOf("Menu", "Outros")) }
        val grid = all.view!!.findViewById<android.widget.GridView>(R.id.categoryList)
        // Selecting the last cell takes the grid to its end, which asks for page 1. That page
        // comes back empty, so morePages becomes false.
        grid.setSelection(grid.count - 1)
        waitUntil("the next page, found empty") { all.page == 1 && !ReflectionHelpers.getField<Boolean>(all, "morePages") }
    }

    @Test
    fun categoryListAsksForOnePageAtATimeAndEndsARefreshThatFails() {
        Utils.startFilteredListFragment(main, "Carnes", 4)
        val list = main.waitFor<CardListFragment>()
        val rows = list.view!!.findViewById<RecyclerView>(R.id.card_list)
        waitUntil("the category's products") { shown(list).containsAll(listOf("Entrecosto", "Picanha")) }
        // Scroll events are sent to the paginator directly, each reporting a move of 10 down the
        // list.
        scrollTwiceAtTheEnd(list) { list.categoryPaginator.onScrolled(rows, 0, 10) }
        failedRefreshStopsTheSpinner(list.view!!.findViewById(R.id.card_list_refresh), list.categoryRefreshListener)
    }

    /** Two scroll events at the list's end ask for one next page; gives the page before them. */
    private fun scrollTwiceAtTheEnd(list: androidx.fragment.app.Fragment, scroll: () -> Unit): Int {
        // Waits until no page is loading, so the first scroll below is not ignored.
        waitUntil("no page asked for") { !ReflectionHelpers.getField<Boolean>(list, "loadingPage") }
        val before = ReflectionHelpers.getField<Int>(list, "page")
        // After two scrolls the page moves up only one step, because the second scroll finds a
        // page already asked for.
        repeat(2) { scroll() }
        assertEquals(before + 1, ReflectionHelpers.getField<Int>(list, "page"))
        waitUntil("the page's answer") { !ReflectionHelpers.getField<Boolean>(list, "loadingPage") }
        return before
    }

    /** With the back office gone, a refresh still stops its spinner. */
    private fun failedRefreshStopsTheSpinner(refresh: SwipeRefreshLayout, listener: SwipeRefreshLayout.OnRefreshListener) {
        // Stopping the server makes the refresh below fail.
        server.stop()
        refresh.isRefreshing = true
        listener.onRefresh()
        waitUntil("the spinner to stop") { !refresh.isRefreshing }
    }

    @Test
    fun seeAllCategoriesOutlivesTheScreenBeingMadeAgain() {
        // A separate controller is built so that the activity can be recreated while the see-all
        // grid is open.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        controller.get().findViewById<View>(R.id.seeMore_categories).performClick()
        controller.get().waitFor<SeeAllCategoriesFragment>()
        controller.recreate()
        // Recreating the activity with the grid open must still lead back to MainMenu.
        controller.get().waitFor<MainMenu>()
    }

    @Test
    fun searchFindsProductsByTheTypedText() {
        main.findViewById<View>(R.id.action_search).performClick()
        val search = main.waitFor<SearchFragment>()
        // Submitting "prego" finds "Prego no pão" and leaves out products that do not match, such
        // as "Picanha".
        search.view!!.findViewById<SearchView>(R.id.search_bar).setQuery("prego", true)
        waitUntil("the results") { shown(search).contains("Prego no pão") }
        assertFalse(shown(search).contains("Picanha"))

        val before = scrollTwiceAtTheEnd(search) { search.searchPaginatorListener.onScrolled(search.view!!.findViewById(R.id.search_list), 0, 10) }
        // Once the page's answer has arrived, page is back at the value it had before the scroll.
        assertEquals(before, ReflectionHelpers.getField<Int>(search, "page"))
        failedRefreshStopsTheSpinner(search.view!!.findViewById(R.id.search_list_refresh), search.searchRefreshListener)
    }

    @Test
    fun takeAwayProductGoesToTheCartAndTheSameProductMerges() {
        val product = LoadingScreen.takeAway.first { it.name == "Chouriço assado" }
        // The detail screen is opened with the Take-Away tag, which it shows along with the
        // product's category.
        Utils.startDetailFragment(main, product, "Take-Away")
        val detail = main.waitFor<ProductDetailFragment>()
        val v = detail.view!!
        assertTrue(shown(detail).containsAll(listOf("Entradas", "Take-Away")))
        ((v.findViewById<SliderLayout>(R.id.slider).getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        // Tapping a slider image starts FullScreenImage.
        assertEquals(FullScreenImage::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Adding from the starting count of 1 gives 2, and finalize puts 2 in the cart. Remove
        // then brings the count to 1, and the second finalize adds 1 more.
        v.findViewById<View>(R.id.order_add_btn).performClick()
        assertEquals("2", v.findViewById<TextView>(R.id.nOrders).text.toString())
        v.findViewById<View>(R.id.finalize_order_btn).performClick()
        v.findViewById<View>(R.id.order_remove_btn).performClick()
        v.findViewById<View>(R.id.finalize_order_btn).performClick()

        // The second addition merges into the first line, giving one line of 3, and 3 × 6.5 =
        // 19.5.
        assertEquals(1, MainMenu.orderList.size)
        assertEquals(3, MainMenu.orderList[0].first)
        assertEquals(19.5f, MainMenu.subtotalPrice)
        val cart = main.findViewById<Button>(R.id.see_orders)
        assertEquals(View.VISIBLE, cart.visibility)
        // The cart button shows the subtotal, and the cart is also saved to preferences.
        assertEquals(main.getString(R.string.ver_carrinho) + " • 19.5€", cart.text.toString())
        assertTrue(App.instance.preferences.getString("shoppingList", "")!!.contains("Chouriço assado"))
    }
}
