/*
 * Shows every info item of one theme as a list of detailed rows, each with an image slider, a web
 * view body and an optional title. The fragment reads the theme, an optional tag and a title from
 * its arguments, loads matching items from the local database and hands them to the inner
 * OrderAdapter. A pull to refresh asks the back office for a token, may show an update dialog,
 * then fetches fresh infos for the theme, reruns the same database query and swaps the adapter's
 * data. Rows are recycled, so the adapter and configImageSlider rebuild each row's slider, click
 * handling and page indicator every time a row is bound.
 */
package pt.aldalor.talhodaesquina.lists

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.FullScreenImage
import pt.aldalor.talhodaesquina.MAX_DOTS_SLIDER
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom
import pt.aldalor.talhodaesquina.lists.small_rows_list.ListFragment

/**
 * Expects arguments holding "INFO_THEME" and, optionally, "Tag" and "NavbarTitle". Every read uses
 * arguments!!, so a fragment created without a bundle throws when its view is built.
 */
class DetailedList : ListFragment() {

    /**
     * Cached host activity, set in onCreateView and used by the adapter and the refresh callbacks.
     */
    private var activity: MainActivity? = null
    private var theme: String? = null
    private var tagToFilter: String? = null
    /**
     * Last loaded query result. The adapter keeps its own reference, so a reload must go through
     * setData or a new adapter.
     */
    private var items: List<*>? = null
    /**
     * Assigned only when onCreateView builds a view, and read later by onActivityCreated and the
     * refresh callbacks.
     */
    private lateinit var swipe : SwipeRefreshCustom

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a parent container no view is built, and none of the fields are set.
            return null
        }
        val view = inflater.inflate(R.layout.listview_default, container, false)
        activity = getActivity() as MainActivity
        swipe = view.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        theme = arguments!!.getString("INFO_THEME")
        tagToFilter = arguments!!.getString("Tag", null)

        // The nav bar title falls back to the theme name, and underscores become spaces. A theme
        // of "Fresh_Cuts" with no "NavbarTitle" shows "Fresh Cuts".
        val navbarTitle = arguments!!.getString("NavbarTitle", theme)
        Utils.navigationBar(view, navbarTitle!!.replace("_"," "), activity!!)

        // Checks if in content details they choose any tag filter
        items = if (tagToFilter == null) {
            App.getInstance().getDatabase().getInfoItemsFiltered("category", theme, -1, "orderValue", true)
        } else {
            App.getInstance().getDatabase().getInfoItemsFilteredAndTagged("category", theme, -1, "orderValue", true,tagToFilter)
        }

        listAdapter = OrderAdapter(activity!!, items!!)

        // Offline, a toast is shown and the spinner stops at once. Online, the token reply decides
        // the path. An Int reply goes to Utils.showUpdateDialog, and if that reports a dialog was
        // shown, the spinner stops and the dialog's callback runs performUpdates later. If no
        // dialog is needed, or the reply is not an Int, performUpdates runs straight away.
        swipe.setOnRefreshListener( object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!)) {
                    App.getInstance().backOffice.getToken(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // The reply arrives asynchronously. If the fragment has been detached
                            // by then, the activity and views must not be touched.
                            if (!isAdded) {
                                return
                            }
                            if (response != null && response is Int) {
                                val hasToShowUpdate = Utils.showUpdateDialog(response,activity!!, {
                                    _,_ -> performUpdates()
                                    }, view.findViewById(R.id.update_available))
                                if (!hasToShowUpdate) {
                                    performUpdates()
                                } else {
                                    swipe.isRefreshing = false
                                }
                            } else {
                                performUpdates()
                            }
                        }
                    })
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet),
                        Toast.LENGTH_SHORT).show()
                    swipe.isRefreshing = false
                }
            }
        })
        return view
    }

    /**
     * Fetches the theme's infos from the back office. On any reply, it stops the spinner and
     * re-reads the items from the local database with the same filter as onCreateView, so the list
     * shows whatever the fetch stored. The reply object itself is not read.
     */
    fun performUpdates() {
        App.getInstance().backOffice.getInfos(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Same guard as in the token callback: a late reply after detach is dropped.
                if (!isAdded) {
                    return
                }
                swipe.isRefreshing = false
                // Checks if in content details they choose any tag filter
                items = if (tagToFilter == null) {
                    App.getInstance().getDatabase().getInfoItemsFiltered("category", theme, -1, "orderValue", true)
                } else {
                    App.getInstance().getDatabase().getInfoItemsFilteredAndTagged("category", theme, -1, "orderValue", true,tagToFilter)
                }

                // Reusing the existing adapter keeps the list in place and lets setData notify it.
                // A new adapter is made only if none is set.
                if (listAdapter != null) {
                    (listAdapter as OrderAdapter).setData(items!!)
                } else {
                    listAdapter = OrderAdapter(activity!!, items!!)
                }
            }
        }, theme!!, 0, 100)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Gives the custom swipe layout the fragment's list view, but only while swiping is
        // enabled.
        if (swipe.isEnabled) {
            swipe.setMyScrollableView(listView)
        }
    }

    /**
     * Binds InfoItem rows to the list. Because it is an inner class, it reaches the fragment's
     * activity and startActivity for the slider clicks.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<*>):
        BaseAdapter() {

        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list counts as empty, giving zero rows.
            return items?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return items!![position]
        }
        /**
         * Replaces the whole list and asks the list view to redraw, with no diffing.
         */
        fun setData(itemsAdaptor: List<*>) {
            items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long {
            // Row ids are just positions, so they do not stay stable across setData calls.
            return position.toLong()
        }

        override fun getView(position:Int, convertView:View?, parent:ViewGroup):View {

            // A recycled row arrives with the previous item's slider, web view and title, so every
            // part below is set again in both branches.
            val convertView = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.detailed_list_item, parent, false)

            // The cast assumes the adapter only ever holds InfoItem objects. Any other type throws
            // ClassCastException.
            val infoItem = getItem(position) as InfoItem

            configImageSlider(convertView, infoItem)

            val web = convertView.findViewById<WebView>(R.id.web)
            Utils.setWebview(web, infoItem)

            val itemTitle = convertView.findViewById<TextView>(R.id.title)
            // Visibility is set in both branches, so a recycled row never keeps the title state of
            // its last item.
            if (infoItem.isShowTitle) {
                itemTitle.text = infoItem.title
                itemTitle.visibility = View.VISIBLE
            } else {
                itemTitle.visibility = View.GONE
            }

            return convertView
        }

        @SuppressLint("ClickableViewAccessibility")
        private fun configImageSlider(rootView: View, item: InfoItem) {
            val imageSlider = rootView.findViewById<SliderLayout>(R.id.image_slider)
            // Clears slides left over from a recycled row before this item's images are added.
            imageSlider.removeAllSliders()

            val gradient: View = imageSlider.findViewById(pt.aldalor.talho_da_esquina.R.id.gradient)

            gradient.visibility = View.GONE
            Utils.resizeSliderPageIndicators(imageSlider)
            imageSlider.stopAutoCycle()

            try {
                // Images are looked up on every bind, so each time a row is shown the database is
                // queried again.
                val images = App.getInstance().getDatabase().lookupImagesFor(item)

                if (images.size > 0) {
                    val sliderParent = rootView.findViewById<View>(R.id.image_slider_parent)
                    sliderParent.visibility = View.VISIBLE

                    for (image in images) {
                        val bannerSlider = Utils.newSlider(activity!!, image, true)

                       // The full screen overlay is the same view on every pass. With several
                       // images it is made non-clickable so each slide handles its own click. With
                       // one image, the overlay takes the click.
                       val sliderClickable = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                        if (images.size > 1) {
                            sliderClickable.isClickable = false

                            bannerSlider.setOnSliderClickListener(object :
                                BaseSliderView.OnSliderClickListener {
                                override fun onSliderClick(view: BaseSliderView) {
                                    // A link that Utils.canOpenLink accepts wins and opens in a
                                    // browser. Otherwise this image's sourceLink opens in
                                    // FullScreenImage, and with neither, nothing happens.
                                    if (item.link != null && Utils.canOpenLink(item.link)) {
                                        val browserIntent = Intent(Intent.ACTION_VIEW,
                                            Uri.parse(item.link))
                                        startActivity(browserIntent)
                                    } else {
                                        val source = image.sourceLink

                                        if (source != null) {
                                            val intent = Intent(getActivity(), FullScreenImage::class.java)
                                            intent.putExtra("ImagePath", source)
                                            startActivity(intent)
                                        }
                                    }
                                }
                            })
                        } else {
                            // Same rule as the per-slide listener above, applied to the single
                            // image through the overlay.
                            sliderClickable.isClickable = true
                            sliderClickable.setOnClickListener( object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    if (item.link != null && Utils.canOpenLink(item.link)) {
                                        val browserIntent = Intent(Intent.ACTION_VIEW,
                                            Uri.parse(item.link))
                                        startActivity(browserIntent)
                                    } else {
                                        val source = image.sourceLink
                                        if (source != null) {
                                            val intent = Intent(getActivity(), FullScreenImage::class.java)
                                            intent.putExtra("ImagePath", source)
                                            startActivity(intent)
                                        }
                                    }
                                }
                            } )
                        }

                        imageSlider.addSlider(bannerSlider)
                    }

                    // One image shows no dots and no paging. From two up to MAX_DOTS_SLIDER, the
                    // default dots are shown. Above that, a text counter replaces the dots. A
                    // recycled row keeps what its earlier item set, so the defaults come first.
                    imageSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible)
                    imageSlider.enableInteractions()
                    imageSlider.clearOnPageChangeListeners()
                    rootView.findViewById<TextView>(R.id.customPageIndicator).visibility = View.GONE
                    if (images.size == 1) {
                        imageSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        imageSlider.disableInteractions()
                    } else if (images.size > MAX_DOTS_SLIDER) {
                        imageSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        val customIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        customIndicator.visibility = View.VISIBLE
                        // Starts at "1/" because the slider begins on its first page.
                        customIndicator.text = "1/" + imageSlider.sliderCount
                        imageSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                            }

                            override fun onPageSelected(position: Int) {
                                // Page positions are zero based, so with 7 images, selecting
                                // position 2 shows "3/7".
                                val selected = position + 1
                                customIndicator.text = "$selected/${imageSlider.sliderCount}"
                            }

                            override fun onPageScrollStateChanged(state: Int) {

                            }
                        })
                    }
                } else {
                    val sliderParent = rootView.findViewById<View>(R.id.image_slider_parent)
                    // Items with no images hide the whole slider area, including its indicators.
                    sliderParent.visibility = View.GONE
                }

            } catch (e: SQLException) {
                // A database error is only logged. getView carries on, and the row still gets its
                // web view and title.
                e.printStackTrace()
            }
        }

    }
}
