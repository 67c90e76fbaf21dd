/*
 * Shows one theme's information items as swipeable pages under tabs, with one list page per
 * subcategory. onCreateView reads the theme, sets up the views and the refresh gesture, starts a
 * server refresh via update when online, and then builds pages from the local database with
 * getInfo. update checks the token result and may show an update dialog before performUpdates
 * runs. performUpdates fetches either highlights or the theme's infos, and on success clears the
 * shared fragments list and infos map and calls getInfo again. The pager adapter reads that same
 * fragments list, so getInfo must refill it before installing a new adapter.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.Activity
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.microsoft.appcenter.utils.HandlerUtils

import java.sql.SQLException

import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.BuildConfig
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.MagicViewPager
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom
import pt.aldalor.talhodaesquina.main_menu.ARTIGOS_THEME
import pt.aldalor.talhodaesquina.main_menu.NEWS_THEME

class ViewPagerWithListTabLayout : Fragment() {
    private var fragments: ArrayList<ListFragment>? = null
    /**
     * Keys are subcategory ids, and null holds items with no subcategory; onCreateView creates it
     * as a LinkedHashMap so the pages keep the order in which each id first appears.
     */
    private var infos: MutableMap<Int?, ArrayList<*>?>? = null
    private var pageAdapter: MyPageFragmentAdapter? = null

    private var theme: String? = null
    private var preferences: SharedPreferences? = null
    private var swipeLayout: SwipeRefreshCustom? = null
    private var progressLoad: ProgressDialog? = null
    private var v: View? = null
    private var viewPager: MagicViewPager? = null
    /**
     * -1 means no page to restore, so the first getInfo leaves the pager on its default page.
     */
    private var currentPagerPosition: Int = 0
    private var activity: Activity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment was created without arguments; a missing INFO_THEME key leaves
        // theme null, which the later theme!! calls do not accept.
        theme = arguments!!.getString("INFO_THEME")
        v = inflater.inflate(R.layout.lists_viewpagertablayout, container, false)

        viewPager = v!!.findViewById<MagicViewPager>(R.id.viewpager)

        activity = getActivity()
        preferences = App.instance.preferences
        fragments = ArrayList<ListFragment>()
        infos = LinkedHashMap<Int?, ArrayList<*>?>()
        swipeLayout = v!!.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        // Indeterminate and not cancelable, so the user waits while getInfo builds the pages.
        progressLoad = ProgressDialog(activity)
        progressLoad!!.setIndeterminate(true)
        progressLoad!!.setCancelable(false)

        currentPagerPosition = -1

            // News and articles themes hide this fragment's toolbar; every other theme gets the
            // navigation bar set up for it.
            if (theme == NEWS_THEME || theme == ARTIGOS_THEME){
                (v!!.findViewById<View>(R.id.toolbar)).visibility = View.GONE
            }
            else {
                Utils.navigationBar(v!!, theme!!, activity!!)
            }

            // Offline, no refresh is started and the pages come only from what getInfo finds in
            // the database.
            if (Utils.isOnline(activity!!)) update()

        swipeLayout!!.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) update()
            else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                // Without this the spinner would keep turning, since no request will arrive to
                // stop it.
                swipeLayout!!.isRefreshing = false
            }
        }
        // Runs right away from stored data; a later successful refresh clears the lists and calls
        // getInfo again.
        try {
            this.getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return v
    }

    fun performUpdates() {
        // Highlights come from their own request; every other theme goes through the back office
        // infos request.
        if (theme == getString(R.string.highlights_label))
            Utils.performHighlightsRequests(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    // Skips all work once the fragment is detached, since getString and the
                    // activity are no longer usable then.
                    if (isAdded) {
                        // Stopping the refresh indicator
                        HandlerUtils.runOnUiThread {
                            swipeLayout!!.isRefreshing =
                                false
                        }
                        // A null response means success; any other value is treated as an error
                        // and only a toast is shown.
                        if (response != null)   //  If there was an error
                            HandlerUtils.runOnUiThread {
                                Toast.makeText(
                                    activity!!,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        else {              //  If there was not an error
                            // Both collections are emptied first, or getInfo would add the new
                            // pages after the old ones.
                            fragments!!.clear()
                            infos!!.clear()
                            //  Updating GUI
                            HandlerUtils.runOnUiThread { pageAdapter!!.notifyDataSetChanged() }
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
        else {
            val bo = App.instance.backOffice
            // Asks for the current theme's infos; the success path matches the highlights branch
            // above.
            bo.getInfos(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        // Stopping the refresh indicator
                        HandlerUtils.runOnUiThread { swipeLayout!!.isRefreshing = false }
                        if (response != null)   //  If there was an error
                            HandlerUtils.runOnUiThread {
                                Toast.makeText(
                                    activity!!,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        else {
                            fragments!!.clear()
                            infos!!.clear()

                            HandlerUtils.runOnUiThread {
                                pageAdapter!!.notifyDataSetChanged()
                            }
                            try {
                                getInfo()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }, theme!!, 0, 100)
        }
    }

    //
    //  Perform all the updates needed
    //
    private fun update() {
        // The token request runs first; its result decides whether performUpdates starts now or
        // after the update dialog.
        App.instance.backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    HandlerUtils.runOnUiThread {
                        if (response != null && response is Int) {
                            // If showUpdateDialog returns false, performUpdates runs at once; if
                            // it returns true, the refresh indicator stops and performUpdates runs
                            // only from the dialog's button.
                            if (!Utils.showUpdateDialog(
                                    response,
                                    activity!!,
                                    { dialogInterface, i -> performUpdates() },
                                    v!!.findViewById(R.id.update_available)
                                )
                            ) performUpdates()
                            else
                                swipeLayout!!.isRefreshing = false
                        } else
                            performUpdates()
                    }
                }
            }
        })
    }

    @Throws(SQLException::class)
    fun getInfo() {
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }

        // First we get the items from the db, a page for each subcategory
        val items = if (theme == BuildConfig.THEMES_ARRAY_NOT_PARSED.get(0))
            App.instance.database.getInfoItemsFiltered("category", theme, -1, "orderValue", false)
        else if (theme == getString(R.string.highlights_label))
            App.instance.database.getHighlights(-1)
        else App.instance.database.getInfoItemsFiltered("category", theme, -1, "orderValue", true)
        // Example: items with subcategory ids 3, 3, 7 and none give infos {3: two items, 7: one
        // item, null: one item}, so three pages are built, and the last gets the string "null" as
        // its key.
        for ((key, list) in items.groupBy { it.subCategoryItem?.id }) infos!![key] = ArrayList(list)

        for (key in infos!!.keys) {
            this.fragments!!.add(ListFragment.newInstance(infos!![key], theme!!, key.toString()))
        }

        // Empty view if there were no infos
        if (infos!!.keys.size == 0)
            // Keeps the pager from being empty: one page with an empty list is shown instead.
            fragments!!.add(ListFragment.newInstance(ArrayList<Any?>(), theme!!))

        // A fresh adapter on each call makes the pager read the rebuilt fragments list.
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager!!.adapter = pageAdapter

        // The listener of an earlier call goes, or each refresh would add one more.
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null)
                    // Hands the list view of the page being scrolled to the swipe layout, but only
                    // once that page has its views.
                    swipeLayout!!.setMyScrollableView(fragments!![position].listView)
                // Saved here so a later getInfo can reopen the same page; for example, a user on
                // page 2 who refreshes stays on page 2.
                currentPagerPosition = position
            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh works only while the pager is idle, so a sideways swipe cannot
                // also start a refresh.
                swipeLayout!!.isEnabled = (state == ViewPager.SCROLL_STATE_IDLE)
            }
        })

        if (progressLoad != null && progressLoad!!.isShowing)
            progressLoad!!.dismiss()

        // The page is restored after the adapter is set, because the adapter decides how many
        // pages there are.
        if (currentPagerPosition != -1) viewPager!!.currentItem = currentPagerPosition

        // The tabs are rebuilt from the adapter's pages, so they need the new adapter already in
        // place.
        v!!.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)
    }

    /**
     * Inner so it can read the outer fragments list directly; getItem and getCount depend on that
     * list being filled before the pager asks.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm
    ) {
        override fun getItem(position: Int): Fragment {
            return fragments!![position]
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        override fun getPageTitle(position: Int): CharSequence? {

            // Every tab gets an empty title.
            return ""
        }

    }

}
