/*
 * Shows a vertical list of product cards from the backend and keeps it filled through
 * pull-to-refresh and scroll paging. The fragment's arguments pick one of three sources: products
 * of a category, products found by a tag string, or products of themeID kept only when one of
 * their tags has the key tagKey. onCreateView attaches the refresh listener for that source, plus
 * a scroll paginator for the category and tag sources, and onViewCreated fires that same refresh
 * once at start. All listeners share items, page and loadingPage: a refresh sets page to 0 and
 * replaces items, while a paginator raises page, appends the next page and lowers page again on an
 * error response. Backend responses arrive as Any: a String is handled as an error, and anything
 * else is cast to a product list.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.ArrayList

import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom
import pt.aldalor.talhodaesquina.lists.EssencialAdapter

/**
 * Needs arguments set before onCreateView, because they are read with a non-null assertion there.
 */
class CardListFragment : Fragment() {

    /**
     * Created anew in each onCreateView before the adapter is built, and the adapter keeps this
     * same instance, so refresh and paging change it in place and then call notifyDataSetChanged.
     */
    internal lateinit var items: ArrayList<Product>
    /**
     * Every refresh response handler turns this spinner off on both the success and the error
     * path.
     */
    internal lateinit var see_all_refresh: SwipeRefreshCustom
    internal lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var theme: String
    /**
     * This is -1 when the argument is absent, and together with productTag it decides between the
     * category source and the tag source.
     */
    internal var categoryID: Int = 0
    /**
     * Sent as the category id by the tagKey listeners, not categoryID.
     */
    internal var themeID = -1
    private var subcategory: String? = null
    /**
     * An empty string when absent; a non-empty value sends the fragment to the tag search even
     * when categoryID is set.
     */
    internal lateinit var productTag: String
    /**
     * A non-empty value selects the tagKey source, which wins over both the category and the tag
     * checks.
     */
    internal lateinit var tagKey: String
    /**
     * Zero-based page index sent with every request; refreshes reset it to 0 and paginators move
     * it up by one.
     */
    internal var page = 0
    /** True while a next page is being asked for, so scrolling asks for it only once. */
    private var loadingPage = false
    /**
     * Page size sent with every request.
     */
    internal val records: Int = 200
    private var itemsImage360: List<Image360Item>? = null


    /**
     * THEME and SUBCATEGORY are read back in onCreateView; the product list is written only when
     * theme is not "image360".
     */
    override fun onSaveInstanceState(outState: Bundle) {

        if (theme != "image360") {
            outState.putParcelableArrayList("ITEMS", items)
        }
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)

        super.onSaveInstanceState(outState)
    }

    /**
     * Returning null when there is no container means no view exists, so onViewCreated and its
     * first refresh do not run.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (container == null) {
            return null
        }
        val args = this.arguments
        // Missing strings fall back to "" and missing ints to -1, and those defaults drive the
        // source choice below.
        this.theme = args!!.getString("theme", "")
        this.categoryID = args.getInt("productcategoryID", -1)
        this.productTag = args.getString("productTag", "")
        this.tagKey = args.getString("tagKey", "")
        this.themeID = args.getInt("themeID", -1)
        items = ArrayList()
        val view = inflater.inflate(R.layout.cardlist, container, false)

        // A saved theme replaces the argument theme, so the adapter and title use the value from
        // before recreation; onSaveInstanceState always writes THEME.
        if (savedInstanceState != null) {
            this.theme = savedInstanceState.getString("THEME")!!
            this.subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        //navigation bar
        view.findViewById<View>(R.id.toolbar).isClickable = true
        //
        val context = this.context
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        // use a linear layout manager
        viewManager = LinearLayoutManager(context)
        // The adapter gets items by reference along with theme, so later changes to items appear
        // after a notify call.
        viewAdapterEssencial = EssencialAdapter(items, theme, true)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.card_list)
        // Fixed size holds because adding or removing rows changes only the content, not the
        // RecyclerView's own bounds.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapterEssencial
        recyclerView.apply {
            layoutManager = mLayoutManager
            isNestedScrollingEnabled = false

            //card margin
            addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        }
        see_all_refresh = view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh)
        see_all_refresh.setMyScrollableView(recyclerView)
        // Source choice: tagKey non-empty sets only the tagKey refresh listener; otherwise the
        // category branch needs categoryID set and productTag empty, and every other case takes
        // the tag branch.
        if (tagKey == "") {
            // Example: categoryID 5 with productTag "" goes to the category branch, while
            // categoryID 5 with productTag "x", or categoryID -1, goes to the tag branch.
            if(categoryID == -1 || productTag != ""){
                val toolbar: LinearLayout = view.findViewById(R.id.toolbar)
                val imageViewMenu: ImageView = toolbar.findViewById(R.id.back_bt_img)
                // The tag branch hides the back button and sets the title from theme itself; the
                // other branches hand the toolbar to Utils.navigationBar.
                imageViewMenu.visibility = View.GONE

                val title: TextView = toolbar.findViewById(R.id.title)
                title.text = theme
                see_all_refresh.setOnRefreshListener(tagRefreshListener)
                recyclerView.addOnScrollListener(tagPaginator)
            }else{
                Utils.navigationBar(view, theme, App.instance.mainActivity)
                see_all_refresh.setOnRefreshListener(categoryRefreshListener)
                recyclerView.addOnScrollListener(categoryPaginator)
            }
        } else {
            Utils.navigationBar(view, theme, App.instance.mainActivity)
            see_all_refresh.setOnRefreshListener(tagKeyRefreshListener)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scView = view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh)
        // post queues the block to run after this method returns, so the spinner is set on a view
        // that is already attached before the first request starts.
        scView.post {
            scView.isRefreshing = true
            if (tagKey != "") {
                tagKeyRefreshListener.onRefresh()
            }else{
                // This is the inverse of the test in onCreateView, so the first load uses the same
                // source as the listener attached there.
                if(categoryID != -1 && productTag == ""){
                    categoryRefreshListener.onRefresh()
                }else{
                    tagRefreshListener.onRefresh()
                }
            }

        }
    }


    /**
     * Reloads the first page of categoryID and replaces the whole list with it.
     */
    val categoryRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d("Refresh", "Going to refresh")
                // When offline, no request is made, page keeps its value, and the spinner is
                // stopped in the else branch.
                if (Utils.isOnline(activity!!)) {
                    // Reset before the request so that the next paginator call asks for page 1.
                    page = 0
                    App.instance.backOffice.getProductsByCategory(
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // A detached fragment drops the response; the toast is shown only
                                // while added, because getString and the activity need an attached
                                // fragment.
                                if (response is String || !isAdded) {
                                    see_all_refresh.isRefreshing = false
                                    if (isAdded)
                                        Toast.makeText(
                                            activity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                } else {
                                    see_all_refresh.isRefreshing = false

                                    //refresh
                                    items.clear()
                                    // Unchecked cast: any non-String response is taken to be a
                                    // list of products.
                                    items.addAll(response as ArrayList<Product>)
                                    // A full notify is used because the old rows were cleared and
                                    // replaced.
                                    viewAdapterEssencial.notifyDataSetChanged()
                                }
                            }
                        },
                        page,
                        records,
                        categoryID
                    )
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    see_all_refresh.isRefreshing = false
                }
            }
        }

    /**
     * Appends the next category page when the last row becomes fully visible.
     */
    val categoryPaginator: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: after a refresh loads 200 rows, scrolling until position 199 is fully
                // shown triggers a request for page 1.
                if (timeToGetMoreData()) {
                    loadingPage = true
                    // Raised before the request, so the call below sends the new index.
                    page++
                    App.instance.backOffice.getProductsByCategory(
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // Cleared on both paths so that the next time the bottom is
                                // reached another request can start.
                                loadingPage = false
                                if (response is String || !isAdded) {
                                    // The page was not had, so the next scroll asks for it again.
                                    page--
                                    if (isAdded)
                                        Toast.makeText(
                                            App.instance.mainActivity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                } else {
                                    see_all_refresh.isRefreshing = false

                                    //pagination
                                    items.addAll(response as ArrayList<Product>)
                                    // A full notify also covers the appended range, though only
                                    // the new rows at the end change.
                                    viewAdapterEssencial.notifyDataSetChanged()
                                }
                            }
                        },
                        page,
                        records,
                        categoryID
                    )
                }
            }
        }


    /**
     * Works like categoryRefreshListener but searches by productTag; note the argument order here:
     * tag first, then page and records.
     */
    val tagRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d("Refresh", "Going to refresh")
                // When offline, only the toast is shown and the spinner stopped, with page and
                // items left unchanged.
                if (Utils.isOnline(activity!!)) {
                    page = 0
                    App.instance.backOffice.searchProductsByTag(
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                if (response is String || !isAdded) {
                                    see_all_refresh.isRefreshing = false
                                    if (isAdded)
                                        Toast.makeText(
                                            App.instance.mainActivity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                } else {
                                    see_all_refresh.isRefreshing = false

                                    //refresh
                                    val products: ArrayList<Product> =
                                        response as ArrayList<Product>

                                    // Cleared only on success, so an error keeps the rows already
                                    // shown.
                                    items.clear()
                                    items.addAll(products)
                                    viewAdapterEssencial.notifyDataSetChanged()
                                }

                            }
                        },
                        productTag,
                        page,
                        records
                    )
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    see_all_refresh.isRefreshing = false
                }
            }
        }

    /**
     * Tag-search counterpart of categoryPaginator, with the same loadingPage and page handling.
     */
    val tagPaginator: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (timeToGetMoreData()) {
                    loadingPage = true
                    page++
                    App.instance.backOffice.searchProductsByTag(
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                loadingPage = false
                                // On error or detach, page is lowered again; items stay as they
                                // were.
                                if (response is String || !isAdded) {
                                    // The page was not had, so the next scroll asks for it again.
                                    page--
                                    if (isAdded)
                                        Toast.makeText(
                                            App.instance.mainActivity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                } else {
                                    see_all_refresh.isRefreshing = false

                                    //pagination
                                    items.addAll(response as ArrayList<Product>)
                                    viewAdapterEssencial.notifyDataSetChanged()
                                }
                            }
                        },
                        productTag,
                        page,
                        records
                    )
                }
            }
        }

    /**
     * Loads page 0 of themeID's category and keeps only products that have a tag whose key equals
     * tagKey.
     */
    val tagKeyRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d("Refresh", "Going to refresh")
                if (Utils.isOnline(activity!!)) {
                    page = 0
                    App.instance.backOffice.getProductsByCategory(
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // Error handling matches the other refresh listeners: the spinner
                                // is stopped, and a toast is shown only while added.
                                if (response is String || !isAdded) {
                                    see_all_refresh.isRefreshing = false
                                    if (isAdded)
                                        Toast.makeText(
                                            activity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                } else {
                                    // The spinner is stopped before filtering, whatever the filter
                                    // keeps.
                                    see_all_refresh.isRefreshing = false

                                    //refresh
                                    items.clear()
                                    val list = response as ArrayList<Product>

                                    // The filter runs on the client, so the shown count can be
                                    // below records, even zero; with zero rows timeToGetMoreData
                                    // returns false.
                                    for (product in list) {
                                        for (productTag in product.productTags) {
                                            // The loop variable hides the productTag field; only
                                            // tagKey takes part in the match.
                                            if (productTag.key == tagKey) {
                                                items.add(product)
                                            }
                                        }
                                    }
                                    // Notified once after the whole filtered page is added, rather
                                    // than per product.
                                    viewAdapterEssencial.notifyDataSetChanged()
                                }
                            }
                        },
                        page,
                        records,
                        themeID
                    )
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    see_all_refresh.isRefreshing = false
                }
            }
        }

    /**
     * Paging counterpart of tagKeyRefreshListener: it requests the next page of themeID and adds
     * only products with a tag keyed tagKey, so a page can add fewer rows than records.
     */
    val tagKeyPaginator: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (timeToGetMoreData()) {
                    loadingPage = true
                    page++
                    App.instance.backOffice.getProductsByCategory(
                        object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                loadingPage = false
                                if (response is String || !isAdded) {
                                    // The page was not had, so the next scroll asks for it again.
                                    page--
                                    if (isAdded)
                                        Toast.makeText(
                                            App.instance.mainActivity,
                                            getString(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                } else {
                                    see_all_refresh.isRefreshing = false

                                    //pagination
                                    val list = response as ArrayList<Product>

                                    // Applies the same tag-key test as the refresh loop to each
                                    // product in the new page.
                                    list.forEach { product: Product ->
                                        product.productTags.forEach { productTag: Tag ->
                                            if (productTag.key == tagKey) {
                                                items.add(product)
                                            }
                                        }
                                    }
                                    viewAdapterEssencial.notifyDataSetChanged()
                                }
                            }
                        },
                        page,
                        records,
                        themeID
                    )
                }
            }
        }

    /**
     * This returns true once the last adapter row is completely visible. For example, with 200
     * rows, position 199 fully on screen gives true. An empty adapter gives false, so paging never
     * starts before the first load has filled the list, and so does a next page still asked for.
     */
    internal fun timeToGetMoreData(): Boolean {
        // A request still running or an empty list stops paging here, before the layout manager is
        // checked.
        return if (loadingPage || recyclerView.adapter!!.itemCount == 0) {
            false
        } else {
            // The cast relies on the LinearLayoutManager set in onCreateView's apply block.
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
            (linearLayoutManager
                .findLastCompletelyVisibleItemPosition()
                    == recyclerView.adapter!!.itemCount - 1)
        }
    }
}
