/*
 * Shows products in up to seven horizontal rows, picked by the themeID argument. onCreateView sets
 * each row's tag key and title for that theme, restores saved state, wires each RecyclerView to
 * its adapter and registers the refresh listener. onViewCreated then posts a first refresh. The
 * refresh fetches the products for categoryID, puts each product into every row whose tag key is
 * among its tags, and keeps five per row. It then shows or hides each row and the empty message.
 * The seven product lists are shared with their adapters, so they are cleared and refilled in
 * place, never replaced.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom
import pt.aldalor.talhodaesquina.lists.EssencialAdapter

/**
 * A fragment that needs "theme", "themeID" and "categoryID" in its arguments, and a container to
 * inflate into. themeID must be MENU, PRATOSDODIA or OUTROS, because only those branches give the
 * tag keys and labels a value; with any other value, the first read of those lateinit fields
 * throws.
 */
class CategoryListFragment : Fragment() {

    /**
     * Title for the navigation bar. It comes from the arguments, but a value saved under "THEME"
     * takes its place when the fragment is recreated.
     */
    private lateinit var theme: String
    /**
     * Chooses which set of seven tag keys and labels onCreateView assigns.
     */
    private var themeID: String = ""
    internal lateinit var v: View
    private  var firstTime: Boolean = true
    private lateinit var items: ArrayList<InfoItem>

    /**
     * Row N holds the products that have a tag whose key equals tagKeyCategoryN. The see-more link
     * of row N also passes this key on to the filtered list.
     */
    internal lateinit var tagKeyCategory1: String
    internal lateinit var tagKeyCategory2: String
    internal lateinit var tagKeyCategory3: String
    internal lateinit var tagKeyCategory4: String
    internal lateinit var tagKeyCategory5: String
    internal lateinit var tagKeyCategory6: String
    internal lateinit var tagKeyCategory7: String
    /**
     * Sent to the back office query and to each filtered list, so all rows are limited to the same
     * category.
     */
    internal var categoryID: Int = 0

    /**
     * Each list is handed once to its adapter when the fragment is built, and the adapter keeps
     * reading that same object. The refresh must therefore clear and refill it, then notify the
     * adapter. Assigning a new list here would leave the adapter showing the old one.
     */
    private var category1: MutableList<Product> = ArrayList()
    internal val category1ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category1)

    private var category2: MutableList<Product> = ArrayList()
    internal val category2ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category2)

    private var category3: MutableList<Product> = ArrayList()
    internal val category3ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category3)

    private var category4: MutableList<Product> = ArrayList()
    internal val category4ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category4)

    private var category5: MutableList<Product> = ArrayList()
    internal val category5ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category5)

    private var category6: MutableList<Product> = ArrayList()
    internal val category6ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category6)

    private var category7: MutableList<Product> = ArrayList()
    internal val category7ViewAdapter: RecyclerView.Adapter<*> = EssencialAdapter(category7)

    /**
     * Row titles. showView writes them into the row headers, and the see-more links pass them on
     * as the title of the filtered list.
     */
    private lateinit var label1: String
    private lateinit var label2: String
    private lateinit var label3: String
    private lateinit var label4: String
    private lateinit var label5: String
    private lateinit var label6: String
    private lateinit var label7: String

    /**
     * Set in onCreateView before setUpLists reads it.
     */
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Stored in and restored from the saved state under "SUBCATEGORY".
     */
    private var subcategory: String? = null

    /**
     * Keeps the theme and subcategory so a recreated view can restore them in onCreateView. theme
     * is lateinit, so saving only works once onCreateView has set it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no container there is nothing to attach to, so no view is built and none of the
        // setup below runs.
        if (container == null) return null

        // arguments!! throws if the fragment was created without arguments. Missing keys fall back
        // to an empty string or 0.
        theme = arguments!!.getString("theme", "")
        themeID = arguments!!.getString("themeID", "")
        this.categoryID = arguments!!.getInt("categoryID", 0)
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.v = inflater.inflate(R.layout.categorycardlist, container, false)

        // Each branch sets all seven tag keys and labels together, so row N always pairs the Nth
        // key with the Nth label within one theme.
        if (themeID == "MENU") {
            tagKeyCategory1 = "MENU_TAG_1"
            tagKeyCategory2 = "MENU_TAG_2"
            tagKeyCategory3 = "MENU_TAG_3"
            tagKeyCategory4 = "MENU_TAG_4"
            tagKeyCategory5 = "MENU_TAG_5"
            tagKeyCategory6 = "MENU_TAG_6"
            tagKeyCategory7 = "MENU_TAG_7"

            label1 = "Couvert"
            label2 = "Entradas"
            label3 = "Com osso"
            label4 = "Sem osso"
            label5 = "Acompanha"
            label6 = "Sandes"
            label7 = "Sobremesa"
        } else if (themeID == "PRATOSDODIA") {
            tagKeyCategory1 = "PRATO_TAG_1"
            tagKeyCategory2 = "PRATO_TAG_2"
            tagKeyCategory3 = "PRATO_TAG_3"
            tagKeyCategory4 = "PRATO_TAG_4"
            tagKeyCategory5 = "PRATO_TAG_5"
            tagKeyCategory6 = "PRATO_TAG_6"
            tagKeyCategory7 = "PRATO_TAG_7"

            label1 = "2ª Feira"
            label2 = "3ª Feira"
            label3 = "4ª Feira"
            label4 = "5º Feira"
            label5 = "6ª Feira"
            label6 = "Sábado"
            label7 = "Domingo"
        } else if (themeID == "OUTROS") {
            tagKeyCategory1 = "OUTROS_TAG_1"
            tagKeyCategory2 = "OUTROS_TAG_2"
            tagKeyCategory3 = "OUTROS_TAG_3"
            tagKeyCategory4 = "OUTROS_TAG_4"
            tagKeyCategory5 = "OUTROS_TAG_5"
            tagKeyCategory6 = "OUTROS_TAG_6"
            tagKeyCategory7 = "OUTROS_TAG_7"

            label1 = "Vinhos"
            label2 = "Café"
            label3 = "Facas"
            label4 = ""
            label5 = ""
            label6 = ""
            label7 = ""
        }

        // Runs after the argument values are read, so a saved theme overrides the argument theme.
        // onSaveInstanceState always writes "THEME", which is why the non-null assertion holds for
        // state this class saved.
        if (savedInstanceState != null) {
            // Restore the saved theme and subcategory.
            theme = savedInstanceState.getString("THEME")!!
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }

        // Underscores become spaces in the shown title; for example, a theme of "A_B" is shown as
        // "A B".
        Utils.navigationBar(this.v, theme.replace("_", " "), App.getInstance().mainActivity)

        this.v.findViewById<View>(R.id.toolbar).isClickable = true

        // This must come before setUpLists, which assigns viewManager to each list before giving
        // that list its own layout manager.
        viewManager = LinearLayoutManager(context)
        setUpLists()

        // Pull-to-refresh and the first automatic load share this one listener.
        this.v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setOnRefreshListener(categoryRefreshListener)

        return this.v
    }

    /**
     * Starts the first load once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posting defers the work until after the view is attached and laid out. Setting
        // isRefreshing in code does not call the listener, so onRefresh is called directly to
        // fetch the data.
        view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).post(
                object : Runnable {
                    override fun run() {
                        view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = true
                        categoryRefreshListener.onRefresh()
                    }
                }
        )
    }

    /**
     * Makes row id visible, sets its title and sets its see-more click handler. An id outside 1 to
     * 7 falls back to row 1. setOnClickListener replaces any earlier handler, so calling this on
     * every refresh does not stack handlers. Each handler reads the label and tag fields at click
     * time.
     */
    internal fun showView(id: Int) {
        val container: RelativeLayout
        val list: RecyclerView
        when (id) {
            1 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container1)
                list = this.v.findViewById<RecyclerView>(R.id.list_category1)
                this.v.findViewById<TextView>(R.id.category1).text = label1
                this.v.findViewById<TextView>(R.id.seeMore_category1).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Opens the filtered list, titled with this row's label, for this row's
                        // tag key within the same categoryID.
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label1, 0, tagKeyCategory1, categoryID)
                    }
                })
            }
            2 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container2)
                list = this.v.findViewById<RecyclerView>(R.id.list_category2)
                this.v.findViewById<TextView>(R.id.category2).text = label2
                this.v.findViewById<TextView>(R.id.seeMore_category2).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label2, 0, tagKeyCategory2, categoryID)
                    }
                })
            }
            3 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container3)
                list = this.v.findViewById<RecyclerView>(R.id.list_category3)
                this.v.findViewById<TextView>(R.id.category3).text = label3
                this.v.findViewById<TextView>(R.id.seeMore_category3).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label3, 0, tagKeyCategory3, categoryID)
                    }
                })
            }
            4 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container4)
                list = this.v.findViewById<RecyclerView>(R.id.list_category4)
                this.v.findViewById<TextView>(R.id.category4).text = label4
                this.v.findViewById<TextView>(R.id.seeMore_category4).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label4, 0, tagKeyCategory4, categoryID)
                    }
                })
            }
            5 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container5)
                list = this.v.findViewById<RecyclerView>(R.id.list_category5)
                this.v.findViewById<TextView>(R.id.category5).text = label5
                this.v.findViewById<TextView>(R.id.seeMore_category5).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label5, 0, tagKeyCategory5, categoryID)
                    }
                })
            }
            6 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container6)
                list = this.v.findViewById<RecyclerView>(R.id.list_category6)
                this.v.findViewById<TextView>(R.id.category6).text = label6
                this.v.findViewById<TextView>(R.id.seeMore_category6).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label6, 0, tagKeyCategory6, categoryID)
                    }
                })
            }
            7 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container7)
                list = this.v.findViewById<RecyclerView>(R.id.list_category7)
                this.v.findViewById<TextView>(R.id.category7).text = label7
                this.v.findViewById<TextView>(R.id.seeMore_category7).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label7, 0, tagKeyCategory7, categoryID)
                    }
                })
            }
            else -> {
                // Same as case 1, so an unknown id never leaves container or list unassigned.
                container = this.v.findViewById<RelativeLayout>(R.id.category_container1)
                list = this.v.findViewById<RecyclerView>(R.id.list_category1)
                this.v.findViewById<TextView>(R.id.category1).text = label1
                this.v.findViewById<TextView>(R.id.seeMore_category1).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.startFilteredListFragment(App.getInstance().mainActivity, label1, 0, tagKeyCategory1, categoryID)
                    }
                })
            }
        }
        // The container and the list are both made visible, matching hideView, which hides both.
        container.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
    }

    /**
     * Hides row id with GONE, so the row takes no space in the layout. Like showView, an id
     * outside 1 to 7 acts on row 1.
     */
    internal fun hideView(id: Int) {
        val container: RelativeLayout
        val list: RecyclerView
        when (id) {
            1 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container1)
                list = this.v.findViewById<RecyclerView>(R.id.list_category1)
            }
            2 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container2)
                list = this.v.findViewById<RecyclerView>(R.id.list_category2)
            }
            3 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container3)
                list = this.v.findViewById<RecyclerView>(R.id.list_category3)
            }
            4 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container4)
                list = this.v.findViewById<RecyclerView>(R.id.list_category4)
            }
            5 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container5)
                list = this.v.findViewById<RecyclerView>(R.id.list_category5)
            }
            6 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container6)
                list = this.v.findViewById<RecyclerView>(R.id.list_category6)
            }
            7 -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container7)
                list = this.v.findViewById<RecyclerView>(R.id.list_category7)
            }
            else -> {
                container = this.v.findViewById<RelativeLayout>(R.id.category_container1)
                list = this.v.findViewById<RecyclerView>(R.id.list_category1)
            }
        }
        container.visibility = View.GONE
        list.visibility = View.GONE
    }

    /**
     * Created with the fragment, but it reads v only when onRefresh runs. It must therefore not
     * run before onCreateView has inflated the view.
     */
    val categoryRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            Log.d("Refresh","Going to refresh")
            // Shows the spinner for pull-to-refresh too, and for any direct call.
            v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = true

            // activity!! throws if the fragment is not attached when a refresh starts.
            if (Utils.isOnline(this@CategoryListFragment.activity!!)) {
                // The listener receives either a list of products or a String; a String is treated
                // as failure below.
                App.getInstance().backOffice.getProductsByCategory(object : Listener<Any> {
                    override fun onResponse(result: Any?) {

                        // isAdded guards against a response that arrives after the fragment has
                        // left its activity, when getString and the toast would fail. Lists are
                        // cleared first so a refresh never adds to the previous results.
                        if (result !is String && isAdded) {
                            category1.clear()
                            category2.clear()
                            category3.clear()
                            category4.clear()
                            category5.clear()
                            category6.clear()
                            category7.clear()
                            // Every tag is checked against all seven keys. A product tagged with
                            // two row keys appears in both rows. A product carrying two tags with
                            // the same key is added to that row twice.
                            for (product in result as ArrayList<Product>) {
                                for (tag in product.productTags) {
                                    if (tag.key == tagKeyCategory1) {
                                        category1.add(product)
                                    }

                                    if (tag.key == tagKeyCategory2) {
                                        category2.add(product)
                                    }

                                    if (tag.key == tagKeyCategory3) {
                                        category3.add(product)
                                    }

                                    if (tag.key == tagKeyCategory4) {
                                        category4.add(product)
                                    }

                                    if (tag.key == tagKeyCategory5) {
                                        category5.add(product)
                                    }

                                    if (tag.key == tagKeyCategory6) {
                                        category6.add(product)
                                    }

                                    if (tag.key == tagKeyCategory7) {
                                        category7.add(product)
                                    }
                                }
                            }

                            // Keep only the first five products of each category
                            var auxCategory = ArrayList<Product>()
                            // take(5) copies at most the first five items in arrival order into
                            // auxCategory, and the row is then refilled from that copy. For
                            // example, a row that matched 8 products keeps products 1 to 5, and a
                            // row with 3 keeps all 3. The row list is refilled in place because
                            // its adapter holds that object.
                            auxCategory.addAll(category1.take(5))
                            category1.clear()
                            category1.addAll(auxCategory)
                            auxCategory.clear()

                            auxCategory.addAll(category2.take(5))
                            category2.clear()
                            category2.addAll(auxCategory)
                            auxCategory.clear()

                            auxCategory.addAll(category3.take(5))
                            category3.clear()
                            category3.addAll(auxCategory)
                            auxCategory.clear()

                            auxCategory.addAll(category4.take(5))
                            category4.clear()
                            category4.addAll(auxCategory)
                            auxCategory.clear()

                            auxCategory.addAll(category5.take(5))
                            category5.clear()
                            category5.addAll(auxCategory)
                            auxCategory.clear()

                            auxCategory.addAll(category6.take(5))
                            category6.clear()
                            category6.addAll(auxCategory)
                            auxCategory.clear()

                            auxCategory.addAll(category7.take(5))
                            category7.clear()
                            category7.addAll(auxCategory)

                            // An empty row is hidden, and a non-empty one gets its title, link and
                            // visibility through showView.
                            if (category1.isEmpty()) hideView(1) else showView(1)
                            if (category2.isEmpty()) hideView(2) else showView(2)
                            if (category3.isEmpty()) hideView(3) else showView(3)
                            if (category4.isEmpty()) hideView(4) else showView(4)
                            if (category5.isEmpty()) hideView(5) else showView(5)
                            if (category6.isEmpty()) hideView(6) else showView(6)
                            if (category7.isEmpty()) hideView(7) else showView(7)

                            // The lists changed in place, so each adapter is told to rebind
                            // everything.
                            category1ViewAdapter.notifyDataSetChanged()
                            category2ViewAdapter.notifyDataSetChanged()
                            category3ViewAdapter.notifyDataSetChanged()
                            category4ViewAdapter.notifyDataSetChanged()
                            category5ViewAdapter.notifyDataSetChanged()
                            category6ViewAdapter.notifyDataSetChanged()
                            category7ViewAdapter.notifyDataSetChanged()

                            // The empty message is visible only when all seven rows came back
                            // empty.
                            if (category1.isEmpty() && category2.isEmpty() && category3.isEmpty() && category4.isEmpty() && category5.isEmpty() && category6.isEmpty() && category7.isEmpty()) {
                                v.findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
                            } else {
                                v.findViewById<TextView>(R.id.empty).visibility = View.GONE
                            }

                        } else if (isAdded){
                            // A String result, or any other failure reported through the listener,
                            // ends in a short error toast and leaves the previous rows unchanged.
                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }

                        // The spinner is stopped after both success and failure.
                        v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }
                }, 0, 200, categoryID)
            }
            else {
                // Offline, no request is made. The user gets a toast, the spinner stops, and the
                // current rows stay as they were.
                Toast.makeText(this@CategoryListFragment.activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                v.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
            }
        }
    }

    /**
     * Gives each of the seven lists a horizontal LinearLayoutManager and its adapter. Each list
     * needs its own manager instance, since a LayoutManager can belong to only one RecyclerView.
     * viewManager is assigned first and then replaced by the horizontal manager, so the horizontal
     * one is what each list keeps. Nested scrolling is off, so a row does not pass its scrolling
     * on to its parent.
     */
    private fun setUpLists() {
        var listContainer: RecyclerView
        val mLayoutManagerCategory1 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category1)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category1ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory1

        // Adds the left/right spacing decoration. This runs once for each freshly inflated view,
        // so decorations do not pile up on the same list.
        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())

        val mLayoutManagerCategory2 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category2)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category2ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory2

        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())

        val mLayoutManagerCategory3 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category3)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category3ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory3

        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())

        val mLayoutManagerCategory4 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category4)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category4ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory4

        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())

        val mLayoutManagerCategory5 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category5)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category5ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory5

        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())

        val mLayoutManagerCategory6 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category6)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category6ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory6

        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())

        val mLayoutManagerCategory7 = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        listContainer = this.v.findViewById<RecyclerView>(R.id.list_category7)
        listContainer.setHasFixedSize(true)
        listContainer.layoutManager = viewManager
        listContainer.adapter = this.category7ViewAdapter
        listContainer.isNestedScrollingEnabled = false
        listContainer.layoutManager = mLayoutManagerCategory7

        // Row 7 gets the same decoration as the other rows, so all seven lists share one spacing.
        listContainer.addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
    }
}
