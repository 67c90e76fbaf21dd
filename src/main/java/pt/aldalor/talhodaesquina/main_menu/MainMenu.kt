/*
 * Builds the app's main screen: an image slider of highlighted products, a horizontal list of
 * product categories and a horizontal list of the first five take-away products, with a search
 * dialog over locally stored info items. The starting data is copied from LoadingScreen in
 * onViewCreated into file-level lists, which the adapters and the slider read. A pull to refresh
 * chains three backend calls in order (categories, then highlights, then take-away), each started
 * only after the previous one succeeds. The refresh updates those same lists in place and redraws
 * the adapters and the slider. onStop and onResume stop and restart the slider's auto-cycling, and
 * the companion object holds order state that outlives any single instance.
 */
package pt.aldalor.talhodaesquina.main_menu

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.appcenter.analytics.Analytics
import java.sql.SQLException
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.BuildConfig
import pt.aldalor.talhodaesquina.LoadingScreen
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom
import pt.aldalor.talhodaesquina.lists.EssencialAdapter
import pt.aldalor.talhodaesquina.lists.MoodAdapter
import pt.aldalor.talhodaesquina.lists.SearchAdapter
import pt.aldalor.talhodaesquina.lists.small_rows_list.CardViewUtils

/**
 * Root view of the current fragment, set in onCreateView. The slider methods, onStop and onResume
 * all look their views up through it, so none of them may run before onCreateView.
 */
private lateinit var v: View
lateinit var productCategories: MutableList<ProductCategory>
lateinit var productHighlights: MutableList<Product>
lateinit var takeAway: MutableList<Product>

private lateinit var recyclerView: RecyclerView

private lateinit var viewManager: RecyclerView.LayoutManager
private lateinit var viewAdapterMood: RecyclerView.Adapter<*>

private lateinit var viewAdapterEssencial: RecyclerView.Adapter<*>

private lateinit var searchAdapter: SearchAdapter

/**
 * Start time in milliseconds of the last refresh that was sent. Its start value of 0 makes the
 * first pull always pass the TIME_INTERVAL check.
 */
private var mRefresh = 0L

const val MAX_ELEMENTS = 5L
internal const val SUBTITLE = "Subtitle"
internal const val NEWS_LINK = "Video Link"
/**
 * Minimum gap in milliseconds between two refresh requests, compared against the time since
 * mRefresh.
 */
const val TIME_INTERVAL = 5000

val APRESENTACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val COMUNICACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val CONVITE_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val EVENTO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val INFO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val ORADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val PATROCINADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val POSTERES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]

class MainMenu : Fragment() {

    val preferences: SharedPreferences =
        App.instance.preferences

    private fun initButtons(v: View) {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This assigns the file-level v rather than a property of the fragment, so it always
        // points at the most recently created view.
        v = inflater.inflate(R.layout.main_menu, container, false)
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))

        // The "see more" link for categories opens the all-categories screen through the app's
        // main activity.
        v.findViewById<TextView>(R.id.seeMore_categories)
            .setOnClickListener { Utils.startSeeAllCategoriesFragment(App.instance.mainActivity) }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This vertical manager is attached first by setMood, setEssencial and searchSetUp. Each
        // of them replaces it right after with its own manager, so it is not the one the lists end
        // up using.
        viewManager = LinearLayoutManager(context)
        // toMutableList makes fresh copies, so the in-place clearing done by the refresh never
        // touches LoadingScreen's own lists.
        productCategories = LoadingScreen.productCategories.toMutableList()
        productHighlights = LoadingScreen.productHighlights.toMutableList()
        takeAway = LoadingScreen.takeAway.toMutableList()
        // Sorting descending and then reversing gives ascending orderValue. For example, 3, 1, 2
        // becomes 3, 2, 1 and then 1, 2, 3. Items with equal orderValue end up in the reverse of
        // their stable-sort order.
        if (productCategories.size > 1)
            productCategories.sortByDescending { s -> s.orderValue }
        productCategories.reverse()

        viewAdapterMood = MoodAdapter(productCategories)

        // Take-away items are put in ascending orderValue the same way, and only the first five
        // are shown.
        takeAway.sortByDescending { s -> s.orderValue }
        takeAway.reverse()
        // essencialList keeps this same object for the life of the view. The refresh callback
        // clears and refills it rather than replacing it, because the object was handed to
        // EssencialAdapter here.
        var essencialList = takeAway.take(5).toMutableList()

        viewAdapterEssencial = EssencialAdapter(essencialList)

        // Both lists must be set up after their adapters are created above, because setMood and
        // setEssencial attach viewAdapterMood and viewAdapterEssencial.
        setMood(view)
        setEssencial(view)

        view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).apply {

            setOnRefreshListener {
                // Refreshing is allowed at most once every five seconds
                if (System.currentTimeMillis() - mRefresh > TIME_INTERVAL) {
                    Log.d("Refresh", "Going to refresh")
                    if (Utils.isOnline(activity!!)) {
                        // The timestamp is taken when the request starts, not when it finishes. It
                        // is only set when the device is online, so an offline pull does not start
                        // the five-second wait.
                        mRefresh = System.currentTimeMillis()
                        App.instance.backOffice.getProductCategories(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The answer can come after the user has left this screen.
                                if (!isAdded) return
                                // A String response is how the backend reports failure here. Each
                                // of the three steps shows an error toast and stops the spinner,
                                // and the later steps are never requested.
                                if (response is String) {
                                    Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                                } else {
                                    // The list is updated in place, keeping the same object that
                                    // was passed to MoodAdapter, so notifyDataSetChanged can
                                    // redraw from it.
                                    productCategories.clear()
                                    productCategories.addAll(response as MutableList<ProductCategory>)
                                    viewAdapterMood.notifyDataSetChanged()
                                    // Refresh Products
                                    App.instance.backOffice.getProductTodaysHighlights(object : Listener<Any> {
                                        override fun onResponse(response: Any?) {
                                            if (!isAdded) return
                                            if (response is String) {
                                                Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                                view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                                            } else {
                                                productHighlights.clear()
                                                productHighlights.addAll(response as MutableList<Product>)
                                                // The slider is rebuilt from the new highlights
                                                // before the take-away request is sent. A failure in
                                                // that last step leaves the new slider in place.
                                                refresh()
                                                // Refresh Essencial
                                                App.instance.backOffice.searchProductsByTag(object : Listener<Any> {
                                                    override fun onResponse(response: Any?) {
                                                        if (!isAdded) return
                                                        if (response is String) {
                                                            Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                                            view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                                                        } else {
                                                            essencialList.clear()
                                                            // The refreshed take-away list is capped at five
                                                            // items, like the initial one. It is not sorted by
                                                            // orderValue the way the first load is.
                                                            essencialList.addAll((response as MutableList<Product>).take(5).toMutableList())
                                                            viewAdapterEssencial.notifyDataSetChanged()
                                                            // Only the success path of the last step stops the
                                                            // spinner on success; every earlier step stops it
                                                            // only on failure.
                                                            view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                                                        }
                                                    }
                                                }, "Take-Away", 0, 200)
                                            }
                                        }
                                    })
                                }
                            }
                        }, 0, 200)
                    } else {
                        Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                    }
                } else {
                    Log.d("Refresh", "NOT going to refresh")
                    view.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setRefreshing(false)
                }
            }
        }
        // The slider is first built from the highlights copied from LoadingScreen. The context!!
        // inside refresh needs the fragment to be attached.
        refresh()
    }

    fun refresh() {

        configMainImageSlider(context!!)

    }


    override fun onStop() {
        // Auto-cycling is stopped while the screen is not visible. onResume restarts it.
        v.findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (v.findViewById<View>(R.id.image_slider_main) != null) {
            // Cycling resumes only with more than one slide, which matches the single-item branch
            // in configMainImageSlider that keeps it stopped.
            if (v.findViewById<SliderLayout>(R.id.image_slider_main).sliderCount > 1) {
                v.findViewById<SliderLayout>(R.id.image_slider_main).startAutoCycle()
            }
        }
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    /**
     * Rebuilds the whole slider from productHighlights. Each product that has at least one image
     * adds exactly one slide, so slide position n always refers to items[n]. This is what lets the
     * captions and clicks look up products by position.
     */
    private fun configMainImageSlider(context: Context) {
        Utils.resizeSliderPageIndicators(v.findViewById<SliderLayout>(R.id.image_slider_main))
        // All slides and page listeners are removed first, so rebuilding on refresh does not
        // append to the ones already there.
        v.findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()
        v.findViewById<SliderLayout>(R.id.image_slider_main).clearOnPageChangeListeners()
        // The gradient view comes from the library's own resource package and is given this
        // screen's gradient drawable, then made visible, on every rebuild.
        v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(pt.aldalor.talho_da_esquina.R.id.gradient).setBackgroundResource(R.drawable.detailview_gradient)
        v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(pt.aldalor.talho_da_esquina.R.id.gradient).visibility = View.VISIBLE

        try {
            // Only products with an image get a slide, so slide positions index this list.
            val items = productHighlights.filter { it.images.size > 0 }
            if (items.size > 0) {
                v.findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.VISIBLE
                for (i in items) {
                    // Only the first image of each product becomes a slide.
                    for (image in if(i.images.size > 0) listOf(i.images[0]) else listOf()) {
                        val textSliderView = Utils.newSlider(context, image, true)
                        // Each slide's click captures its own product i, so tapping a slide opens
                        // that product's detail screen under the highlights label.
                        textSliderView.setOnSliderClickListener(BaseSliderView.OnSliderClickListener { _ ->
                            Utils.startDetailFragment(activity as MainActivity, i, getString(R.string.highlights_label))
                        })
                        v.findViewById<SliderLayout>(R.id.image_slider_main).addSlider(textSliderView)
                    }
                }

                // The captions are filled once for the slider's current position. After that, the
                // page listener below keeps them in step as the user swipes.
                updateMainSliderValues(items[v.findViewById<SliderLayout>(R.id.image_slider_main).currentPosition])
                // With a single item there is nothing to swipe. The indicator is hidden,
                // interactions and cycling are turned off, and taps go to the parent view, which
                // opens items[0].
                if (items.size == 1) {
                    v.findViewById<SliderLayout>(R.id.image_slider_main).indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                    v.findViewById<SliderLayout>(R.id.image_slider_main).disableInteractions()
                    v.findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
                    (v.findViewById<SliderLayout>(R.id.image_slider_main).parent as View).setOnClickListener {
                        Utils.startDetailFragment(activity as MainActivity, items.get(0), getString(R.string.highlights_label))
                    }
                } else {
                    // A refresh can follow a load of a single highlight, which froze the slider.
                    v.findViewById<SliderLayout>(R.id.image_slider_main).indicatorVisibility = PagerIndicator.IndicatorVisibility.Visible
                    v.findViewById<SliderLayout>(R.id.image_slider_main).enableInteractions()
                    v.findViewById<SliderLayout>(R.id.image_slider_main).startAutoCycle()
                    (v.findViewById<SliderLayout>(R.id.image_slider_main).parent as View).setOnClickListener(null)
                    // clearOnPageChangeListeners above ensures only this one listener is active
                    // after a rebuild.
                    v.findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                        override fun onPageSelected(position: Int) {
                            // Positions past the end of items are ignored, so the captions never
                            // index outside the list.
                            if (position <= items.size - 1) {
                                updateMainSliderValues(items[position])
                            }
                        }

                        override fun onPageScrollStateChanged(state: Int) {}
                    })
                }
            } else v.findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.GONE
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    /**
     * Writes the product's name, category and price or description into the caption views inside
     * the slider. It does nothing if the slider view is not found.
     */
    private fun updateMainSliderValues(item: Product) {
        if (v.findViewById<View>(R.id.image_slider_main) != null) {
            v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.title_main).text = item.name
            if (item.productCategory.title != null) {
                // Underscores in the category title are shown as spaces, so "Carne_Porco" displays
                // as "Carne Porco". A null title hides the category label instead.
                v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.category_main).text = item.productCategory.title!!.replace("_", " ")
                v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.category_main).visibility = View.VISIBLE
            } else {
                v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.category_main).visibility = View.GONE
            }
            // This compares the raw title, before underscores are replaced. An "Agenda" item shows
            // its description, and every other item shows its price followed by "€/un".
            if (item.productCategory.title == "Agenda") {
                v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.location_main).text = item.description
            } else {
                v.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.location_main).text = "${item.price}€/un"
            }
        }
    }

    /**
     * Sets up the categories list. It ends with a horizontal manager and left/right card spacing,
     * and stores the list in recyclerView.
     */
    private fun setMood(view: View) {
        val viewLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_mood).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapterMood
        }

        recyclerView.apply {
            setNestedScrollingEnabled(false)
            layoutManager = viewLayoutManager
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

    }


    /**
     * Sets up the take-away list the same way as setMood. It overwrites recyclerView, so
     * afterwards that field refers to this list.
     */
    private fun setEssencial(view: View) {
        val viewLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_essencial).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapterEssencial
        }

        recyclerView.apply {
            setNestedScrollingEnabled(false)
            layoutManager = viewLayoutManager
            addItemDecoration(CardViewUtils.Companion.LeftRightCardList())
        }

    }

    /**
     * Opens a search dialog over every row returned by infoDao.queryForAll. The rows are loaded
     * once when the dialog opens and then filtered in memory as the user types. It must run before
     * refreshItemList, which uses the searchAdapter created here.
     */
    @Throws(SQLException::class)
    private fun searchSetUp() {
        val items = App.instance.database.infoDao.queryForAll()
        val viewLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val alertView = layoutInflater.inflate(R.layout.search_alert_layout, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(alertView)
        val dialog = builder.create()
        alertView.findViewById<ImageView>(R.id.close_btn).setOnClickListener { _ -> dialog.dismiss() }

        // The adapter starts empty, so nothing is listed until the user types.
        searchAdapter = SearchAdapter(ArrayList(), dialog)
        alertView.findViewById<RecyclerView>(R.id.search_list).apply {
            setHasFixedSize(true)
            adapter = searchAdapter
            layoutManager = viewManager
        }

        alertView.findViewById<RecyclerView>(R.id.search_list).apply {
            setNestedScrollingEnabled(false)
            layoutManager = viewLayoutManager
            addItemDecoration(CardViewUtils.Companion.TopDownCardList())
        }


        alertView.findViewById<SearchView>(R.id.search_bar).setIconifiedByDefault(false)
        alertView.findViewById<SearchView>(R.id.search_bar).requestFocus()
        alertView.findViewById<SearchView>(R.id.search_bar)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // An empty or null query clears the results and hides the separator between
                    // the search bar and the list.
                    if (newText.isNullOrEmpty()) {
                        alertView.findViewById<View>(R.id.search_separator).visibility = View.GONE
                        refreshItemList(ArrayList())
                    } else {
                        // The match is a case-insensitive substring test on the title, so typing
                        // "por" matches a title "Porco".
                        val filteredItems = items.filter { it.title.contains(newText, true) }
                        if (filteredItems.isEmpty())
                            alertView.findViewById<View>(R.id.search_separator).visibility = View.GONE
                        else {
                            alertView.findViewById<View>(R.id.search_separator).visibility = View.VISIBLE
                        }
                        refreshItemList(filteredItems)
                    }
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    val imm =
                        activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(alertView.windowToken, 0)
                    // Submitting hides the keyboard and then runs the same filtering as a text
                    // change, so both paths show the same results.
                    return this.onQueryTextChange(query)
                }
            })
        val displayMetrics = DisplayMetrics()
        App.instance.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The dialog is sized to 90% of the screen in each direction. On a 1080×1920 display that
        // is 972×1728 pixels.
        dialog.window!!.setLayout(
            (0.9 * displayMetrics.widthPixels).toInt(),
            (0.9 * displayMetrics.heightPixels).toInt()
        )
        // Focus is requested again once the dialog is shown, in addition to the earlier request
        // made while the dialog was being built.
        dialog.setOnShowListener { _ ->
            alertView.findViewById<SearchView>(R.id.search_bar).requestFocus()
        }
        dialog.show()
    }

    /**
     * Hands the filtered rows to the search adapter and redraws the whole list.
     */
    private fun refreshItemList(filteredItems: List<InfoItem>) {
        searchAdapter.updateList(filteredItems)
        searchAdapter.notifyDataSetChanged()
    }

    /**
     * These values live in the companion object, so every MainMenu instance shares them and they
     * survive the fragment's view being rebuilt.
     */
    companion object {
        var addressList: Addresses? = null
        var subtotalPrice: Float = 0f
        /**
         * orderList is a val, so this list object is never replaced: code that changes the order
         * must add to it or remove from it.
         */
        val orderList: MutableList<Pair<Int, Product>> = ArrayList()
    }
}
