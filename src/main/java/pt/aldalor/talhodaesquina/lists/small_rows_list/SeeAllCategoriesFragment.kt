/*
 * Shows product categories in a grid, loaded page by page from the back office. A swipe refresh,
 * also started once when the view is ready, resets paging to page 0 and replaces the list.
 * Scrolling to the last cell asks for the next page and appends it to the list. Both paths share
 * page, loadingPage, morePages and the items list that the adapter reads, so onCreateView must
 * create items, the adapter and the refresh view before either listener runs. Each request is made
 * only when Utils.isOnline passes; otherwise a toast is shown instead.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom
import pt.aldalor.talhodaesquina.lists.CategoryListAdapter

class SeeAllCategoriesFragment : Fragment() {

    private var productTag: String? = null
    private var subcategory: String? = null
    private var theme: String? = null
    /**
     * Zero-based index of the last page asked for, sent with records (200) on every request; after
     * a refresh loads page 0, the first scroll to the end asks for page 1.
     */
    var page = 0
    /** True while a next page is being asked for, so scrolling asks for it only once. */
    private var loadingPage = false
    /** False once a page came back empty, until a refresh starts from page 0 again. */
    private var morePages = true
    private val records = 200
    private var categoryID: Int = 0

    lateinit var see_all_refresh: SwipeRefreshCustom
    lateinit var items: ArrayList<ProductCategory>
    lateinit var viewAdapterEssencial: BaseAdapter
    private var viewManager: RecyclerView.LayoutManager? = null
    private lateinit var gridView: GridView
    //Refresh

    val categoryRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        Log.d("Refresh", "Going to refresh")

        if(Utils.isOnline(activity!!)){

            // Resetting both lets paging resume from page 1 even after an earlier page came back
            // empty.
            page = 0
            morePages = true
            App.instance.backOffice.getProductCategories(object : Listener<Any> {
                override fun onResponse(response: Any?) {

                    // A String response is handled as an error; isAdded keeps getString and the
                    // views from being used once the fragment has left its activity.
                    if (response !is String && isAdded){
                        see_all_refresh.isRefreshing = false
                        // Clearing first makes a refresh replace the rows rather than duplicate
                        // them.
                        items.clear()
                        items.addAll(response as ArrayList<ProductCategory>)
                        viewAdapterEssencial.notifyDataSetChanged()

                    } else if (isAdded) {
                        see_all_refresh.isRefreshing = false
                        Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    }

                }

            }, page, records)

        } else {
            Toast.makeText(App.instance.mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            see_all_refresh.isRefreshing = false
        }

    }

    val categoryPaginator = object : AbsListView.OnScrollListener{
        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

        }

        // This runs on every scroll callback, so while offline it shows the toast each time the
        // grid reports a scroll.
        override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            if (Utils.isOnline(activity!!)){

                // The next page is asked for once the last cell shows, one request at a time,
                // and no more once a page came back empty.
                if(!loadingPage && morePages && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount){

                    // Page is raised before the request, so the response handler must undo it on
                    // failure.
                    page += 1
                    loadingPage = true
                    App.instance.backOffice.getProductCategories(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // Cleared before the isAdded check, so the flag resets even when the
                            // rows are not shown.
                            loadingPage = false
                            // A page not had is asked for again by the next scroll.
                            if (response is String) page -= 1
                            else if ((response as List<*>).isEmpty()) morePages = false

                            if (response !is String && isAdded){
                                see_all_refresh.isRefreshing = false
                                // Rows are appended in page order only because loadingPage allows
                                // a single request at a time.
                                items.addAll(response as ArrayList<ProductCategory>)
                                viewAdapterEssencial.notifyDataSetChanged()

                            } else if (isAdded) {
                                Toast.makeText(App.instance.mainActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }

                        }

                    }, page, records)


                }

            }else{
                Toast.makeText(App.instance.mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                see_all_refresh.isRefreshing = false
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // With no container no view is built and the lateinit fields stay unset, so neither
        // listener may run.
        if (container == null) return null

        items = ArrayList()
        val view = inflater.inflate(R.layout.categorylist, container, false)

        // Only restored values are read; nothing here sets productTag or categoryID.
        if (savedInstanceState != null) {

            // Nothing saves THEME, so it may be missing.
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")

        }

        Utils.navigationBar(view, "Categorias", App.instance.mainActivity)

        val toolbar = view.findViewById<View>(R.id.toolbar)
        toolbar.isClickable = true

        viewManager = LinearLayoutManager(context)

        viewAdapterEssencial = CategoryListAdapter(App.instance.mainActivity, items)

        // The grid is kept in a field so the scroll listener can be attached to it below.
        val gridView = view.findViewById<GridView>(R.id.categoryList)
        gridView.adapter = viewAdapterEssencial
        this.gridView = gridView
        this.gridView.setNestedScrollingEnabled(false)

        see_all_refresh = view.findViewById(R.id.card_list_refresh)
        // The custom refresh view is told which view scrolls, and the grid gets both the refresh
        // and the paging listener.
        see_all_refresh.setMyScrollableView(gridView)
        see_all_refresh.setOnRefreshListener(categoryRefreshListener)
        this.gridView.setOnScrollListener(categoryPaginator)

        return view

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting waits until the view is attached; the spinner is set by hand and the listener is
        // called directly to load the first page.
        view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh).post { view.findViewById<SwipeRefreshCustom>(R.id.card_list_refresh).setRefreshing(true)
            categoryRefreshListener.onRefresh() }


    }

}
