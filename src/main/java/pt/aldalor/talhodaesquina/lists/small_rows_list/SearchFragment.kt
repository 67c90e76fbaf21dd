/*
 * Shows a product search screen and pages through its results. Submitting the search bar, by
 * keyboard or by the search button, stores the text as productQuery and runs
 * searchRefreshListener, which asks the back office for page 0 and replaces the shared
 * productList. searchPaginatorListener asks for the next page once the last row is fully visible,
 * and adds that page to the same list. The adapter holds a reference to that list, so each change
 * is followed by notifyDataSetChanged. Any String response is treated as a failure, and anything
 * else as a list of products.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina._libraries.SwipeRefreshCustom

class SearchFragment : Fragment() {
    /**
     * Index of the last page asked for. A refresh resets it to 0 and a scroll at the end adds 1.
     * If that page fails or comes back empty, it drops back, so after page 0 an empty page 1
     * leaves it at 0 and the next scroll asks for page 1 again.
     */
    private var page: Int = 0
    /** True while a next page is being asked for, so scrolling asks for it only once. */
    private var loadingPage = false
    private lateinit var searchAdapter: SearchFragmentAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter gets this same list object, so clearing or adding here changes what it shows.
     * updateList swaps in a copy, and after that the two no longer share changes.
     */
    private val productList = ArrayList<Product>()
    /**
     * Passed as the last argument of every searchProducts call, for both the refresh and the
     * paging request.
     */
    private val records = 200
    /**
     * Set only when a search is submitted. A pull to refresh before that sends the initial empty
     * value.
     */
    private var productQuery: String = ""
    private lateinit var see_all_refresh: SwipeRefreshCustom

    /**
     * Reloads the first page of search results
     */
    val searchRefreshListener: SwipeRefreshLayout.OnRefreshListener =
        object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d("Refresh", "Going to refresh")
                // activity!! throws if the fragment is no longer attached when a refresh starts.
                if (Utils.isOnline(activity!!)){
                    page = 0
                    App.instance.backOffice.searchProducts(object : Listener<Any> {
                        override fun onResponse(res: Any?) {
                            // The callback can arrive after the fragment has left its activity. In
                            // that case it only stops the spinner, because getString and the toast
                            // need an attached fragment.
                            if (res is String || !isAdded) {
                                see_all_refresh.isRefreshing = false
                                if (isAdded) Toast.makeText(
                                    activity,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                see_all_refresh.isRefreshing = false
                                productList.clear()
                                // Unchecked cast: a response that is neither a String nor an
                                // ArrayList of products throws here.
                                productList.addAll(res as ArrayList<Product>)
                                searchAdapter.notifyDataSetChanged()
                            }
                        }
                    }, productQuery,page, records)
                }else{
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                    see_all_refresh.isRefreshing = false
                }
            }
        }

    /**
     * Loads the next page when the list is scrolled to its end
     */
    val searchPaginatorListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Runs on every scroll event, so only the loadingPage flag in timeToGetMoreData
                // stops repeated requests for the same page.
                if (timeToGetMoreData()) {
                    page++
                    loadingPage = true

                    App.instance.backOffice.searchProducts(object : Listener<Any> {
                        override fun onResponse(res: Any?) {
                            // Cleared before any checks, so a failed or empty page still lets the
                            // next scroll try again.
                            loadingPage = false
                            // A page not had, or past the last result, is asked for again by the
                            // next scroll.
                            if (res is String || (res as List<*>).isEmpty()) page--
                            if (res is String) {
                                if (isAdded) Toast.makeText(
                                    App.instance.mainActivity,
                                    getString(R.string.error_message),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (isAdded) {
                                // Appends rather than replaces, so pages pile up in the order they
                                // are received.
                                see_all_refresh.isRefreshing = false
                                productList.addAll(res as ArrayList<Product>)
                                searchAdapter.notifyDataSetChanged()
                            }
                        }
                    }, productQuery,page,records)
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the root view's layout parameters from the XML are not
        // applied.
        val view = layoutInflater.inflate(R.layout.search, null)

        view.findViewById<LinearLayout>(R.id.toolbar)
            .findViewById<ImageView>(R.id.back_bt_img).visibility = View.GONE

        view.findViewById<LinearLayout>(R.id.toolbar).findViewById<TextView>(R.id.title).text =
            resources.getString(R.string.search)

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val linearLayoutManager = LinearLayoutManager(context)
        searchAdapter = SearchFragmentAdapter(
            productList
        )


        recyclerView = view.findViewById(R.id.search_list)
        see_all_refresh = view.findViewById(R.id.search_list_refresh)
        see_all_refresh.setOnRefreshListener(searchRefreshListener)
        recyclerView.addOnScrollListener(searchPaginatorListener)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = searchAdapter
        // Replaced two lines below. The vertical layoutManager is the one in use, and
        // timeToGetMoreData casts it back to LinearLayoutManager.
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            CardViewUtils.Companion.TopDownCardList(
            )
        )
        // Tells the custom refresh layout which child to check when deciding whether a pull down
        // should start a refresh.
        see_all_refresh.setMyScrollableView(recyclerView)

        // Same flow as onQueryTextSubmit, but it reads the text from the search bar itself instead
        // of the callback argument.
        view.findViewById<ImageView>(R.id.search_btn).setOnClickListener {
            (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                view.windowToken,
                0
            )
            productQuery = view.findViewById<SearchView>(R.id.search_bar).query.toString()
            if (productQuery.isNotEmpty()) {
                // Posting waits until the refresh view is laid out, so the spinner set on the next
                // line can show before the request starts.
                see_all_refresh.post(
                    Runnable {
                        see_all_refresh.isRefreshing = true
                        searchRefreshListener.onRefresh()
                    }
                )
            }
        }
        // Keeps the search field expanded, and the next call focuses it as soon as the screen
        // opens.
        view.findViewById<SearchView>(R.id.search_bar).setIconifiedByDefault(false)
        view.findViewById<SearchView>(R.id.search_bar).requestFocus()
        view.findViewById<SearchView>(R.id.search_bar)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                        view.windowToken,
                        0
                    )
                    productQuery = query ?: ""
                    if (productQuery.isNotEmpty()) {
                        see_all_refresh.post(
                            Runnable {
                                see_all_refresh.isRefreshing = true
                                searchRefreshListener.onRefresh()
                            }
                        )
                    }
                    return true
                }

                // Typing alone sends no request; only a submit or the button does.
                override fun onQueryTextChange(newText: String?): Boolean {
                    return true
                }

            })

        return view
    }


    /**
     * paging check method
     */
    private fun timeToGetMoreData(): Boolean {
        // With no rows yet, paging never starts, so scrolling before the first search sends no
        // request; nor does it while a next page is still asked for.
        if (loadingPage || recyclerView.adapter!!.itemCount == 0) {
            return false
        }
        // Safe only because the layout manager set in onCreateView is a LinearLayoutManager.
        val layoutManager: LinearLayoutManager =
            recyclerView.layoutManager as LinearLayoutManager
        val lastPosition: Int = layoutManager.findLastCompletelyVisibleItemPosition()
        // True only when the final row is entirely on screen: with 30 rows, position 29 must be
        // fully visible.
        return lastPosition == recyclerView.adapter!!.itemCount - 1
    }

    /**
     * Binds each product to a row with its first image, name and price, and opens its detail
     * screen on tap.
     */
    class SearchFragmentAdapter(private var myDataset: List<Product>) :
        RecyclerView.Adapter<SearchFragmentAdapter.MyViewHolder>() {

        class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val search_item_title: TextView = view.findViewById(R.id.search_item_title)
            val search_item_img: ImageView = view.findViewById(R.id.search_item_img)
            val search_item_price: TextView = view.findViewById(R.id.search_item_price)
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val v =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_item, parent, false) as LinearLayout


            return MyViewHolder(v)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

            holder.search_item_img.visibility = View.VISIBLE
            // Only the first image is shown. A product with no images passes an empty string to
            // Glide, which starts the load with the placeholder drawable.
            val imageUrl: String = if (myDataset[position].images.size > 0) {
                myDataset[position].images[0].url
            } else {
                ""
            }

            Glide.with(holder.search_item_img.context).load(imageUrl).apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.image_not_found)
            ).into(holder.search_item_img)
            holder.search_item_title.text = myDataset[position].name
            // Displays the raw price value followed by a fixed per-unit suffix, with no number
            // formatting.
            holder.search_item_price.text = myDataset[position].price.toString() + "€/un"
            //  item click listener
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Uses the position captured when the row was bound, so the tapped row opens
                    // the product that was at that index at bind time.
                    Utils.startDetailFragment(
                        App.instance.mainActivity,
                        myDataset[position],
                        myDataset[position].productCategory.title
                    )
                }
            })


        }

        override fun getItemCount(): Int {

            return myDataset.size
        }

        /**
         * Copies newList, so later changes to the caller's list do not reach the adapter. It does
         * not call notifyDataSetChanged itself.
         */
        fun updateList(newList: List<Product>) {
            val newItems = ArrayList<Product>()
            newItems.addAll(newList)
            myDataset = newItems
        }
    }
}
