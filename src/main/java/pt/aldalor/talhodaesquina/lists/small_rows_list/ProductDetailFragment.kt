/*
 * Shows one product passed in the fragment arguments under "product": its title, an HTML
 * description in a WebView, coloured tag chips and an image slider. If the product has a tag named
 * exactly "Take-Away", it also shows a quantity stepper and a button that merges the chosen
 * quantity into the shared MainMenu.orderList. onCreateView must assign the lateinit fields v and
 * product before setLayout and configImageSlider run, because both read them. The order buttons
 * share nOrders, which updateOrderText shows as a count and a total price. Adding an order also
 * updates MainMenu.subtotalPrice and saves the list as JSON, plus the subtotal, in App
 * preferences.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson

import java.sql.SQLException

import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.FONT_PATH
import pt.aldalor.talhodaesquina.FullScreenImage
import pt.aldalor.talhodaesquina.MAX_DOTS_SLIDER
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.main_menu.MainMenu

class ProductDetailFragment : Fragment() {

    /**
     * Quantity chosen with the stepper. It starts at 1, the remove button never takes it below 1,
     * and the add button has no upper limit.
     */
    private var nOrders: Int = 1

    private lateinit var product: Product

    private lateinit var v: View
    /**
     * These four views are assigned only in setOrderButtons, and updateOrderText reads them, so
     * updateOrderText is only safe to call after setOrderButtons has bound them.
     */
    private lateinit var finalize_order_btn: Button
    private lateinit var order_add_btn: Button
    private lateinit var order_remove_btn: Button
    private lateinit var number_of_orders: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With no container, no view is inflated and v and product stay unassigned.
        if (container == null) {
            return null
        }
        v = inflater.inflate(R.layout.product_detail_view, container, false)
        // The "product" argument is required: if the arguments or the parcelable are missing, the
        // !! operators throw NullPointerException.
        product = this.arguments!!.getParcelable<Product>("product")!!

        setLayout()

        configImageSlider(v)

        // set the navigation bar with the product name
        Utils.navigationBar(v, product.name, App.instance.mainActivity)

        return v
    }

    private fun setLayout() {
        v.findViewById<TextView>(R.id.title_main).text = product.name

        val m_webView = v.findViewById<WebView>(R.id.web)
        setWebview(m_webView, product)

        if (product.productTags.isEmpty()) {
            v.findViewById<TextView>(R.id.tags_label).visibility = View.GONE
        } else {
            // Only the last chip gets isLast = true, which gives it no right margin. With three
            // tags, indices 0 and 1 get a 30px right margin and index 2 gets 0.
            for (i in 0 until product.productTags.size) {
                if (i == product.productTags.size - 1) {
                    setTags(v, product.productTags[i], true)
                } else {
                    setTags(v, product.productTags[i], false)
                }
            }
        }

        // The match is exact and case-sensitive, and the loop does not break, so setOrderButtons
        // runs once for each matching tag.
        for (tag in product.productTags) {
            if (tag.name == "Take-Away") {
                setOrderButtons()
            }
        }
    }

    private fun setTags(v: View, tag: Tag, isLast: Boolean) {
        // The chip is inflated without a parent, so its LinearLayout params are set explicitly
        // further down.
        val tagLayout = layoutInflater.inflate(R.layout.tag_layout, null)
        tagLayout.findViewById<TextView>(R.id.tag_text).text = tag.name
        // Color.parseColor throws IllegalArgumentException if tag.color is not a colour string it
        // can parse, such as "#RRGGBB".
        tagLayout.findViewById<LinearLayout>(R.id.tag_layout).backgroundTintList = ColorStateList.valueOf(Color.parseColor(tag.color))

        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )

        if (!isLast) {
            // Margins are in pixels. The bottom margin of 15 separates rows when the FlexboxLayout
            // wraps chips onto a new line.
            params.setMargins(0, 0, 30, 15)
        } else {
            params.setMargins(0, 0, 0, 15)
        }

        tagLayout.layoutParams = params

        v.findViewById<FlexboxLayout>(R.id.tag_container).addView(tagLayout)
    }

    private fun setWebview(m_webView: WebView, product: Product) {
        // WebSettings.safeBrowsingEnabled exists only from API 26 (Android O), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_webView.settings.safeBrowsingEnabled = false
        }
        if (product.description.isNotEmpty()) {
            val fontPath = FONT_PATH
            // Wraps the description HTML, inserted as-is, in a page that loads the app font from
            // the assets folder at FONT_PATH and shrinks images to at most the page width.
            val myHtmlString = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/$fontPath\")}body {font-family: MyFont;font-size: medium;} img{display: inline;height: auto;max-width: 100%;}</style></head><body>" + product.description + "</body></html>"
            m_webView.visibility = View.VISIBLE
            m_webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            m_webView.setBackgroundColor(Color.TRANSPARENT)
            m_webView.loadDataWithBaseURL(null, myHtmlString, "text/html", "utf-8", null)
            // The WebView does not act as its own scroll container, which fits it being laid out
            // inside the fragment's own scrolling layout.
            m_webView.isScrollContainer = false
        } else {
            m_webView.visibility = View.GONE
        }
    }

    private fun configImageSlider(rootView: View) {
        // load properly the slider images bottom size indicator
        val mSlider = rootView.findViewById<SliderLayout>(R.id.slider)

        Utils.resizeSliderPageIndicators(mSlider)

        // Auto-cycling is stopped, so the slider only changes page when the user swipes.
        mSlider.stopAutoCycle()

        try {
            (product.images).let {
                if (it.size > 0) {
                    for (image in it) {
                        // activity!! throws if the fragment is not attached when the slider is
                        // built.
                        val slider = Utils.newSlider(activity!!, image, true)

                        val sliderFullscreen = rootView.findViewById<View>(R.id.slider_fullscreen_bt)
                        // With several images, tapping a slide opens that slide's image full
                        // screen and the overlay button is disabled. With one image, the overlay
                        // button opens it instead.
                        if (it.size > 1) {
                            sliderFullscreen.isClickable = false
                            slider.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                                override fun onSliderClick(view: BaseSliderView) {
                                    if (image.url != null) {
                                        val intent = Intent(activity, FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", image.url)
                                        startActivity(intent)
                                    }
                                }
                            })
                        } else {
                            sliderFullscreen.isClickable = true
                            sliderFullscreen.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    if (image.url != null) {
                                        val intent = Intent(activity, FullScreenImage::class.java)
                                        intent.putExtra("ImagePath", image.url)
                                        startActivity(intent)
                                    }
                                }
                            })
                        }
                        mSlider.addSlider(slider)
                    }
                    // Indicator rules: one image hides the dots and disables swiping; more than
                    // MAX_DOTS_SLIDER images replaces the dots with a text counter; any count in
                    // between keeps the default dots.
                    if (it.size == 1) {
                        mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                        mSlider.disableInteractions()
                    } else if (it.size > MAX_DOTS_SLIDER) {
                        mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)

                        val customPageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                        customPageIndicator.visibility = View.VISIBLE

                        customPageIndicator.text = "1" + "/" + mSlider.sliderCount

                        mSlider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                            override fun onPageSelected(position: Int) {
                                // position is zero-based, so selecting position 2 of 7 slides
                                // shows "3/7".
                                customPageIndicator.text = (position + 1).toString() + "/" + mSlider.sliderCount
                            }

                            override fun onPageScrollStateChanged(state: Int) {}
                        })
                    }
                } else {
                    // With no images, one placeholder slide is shown, with no indicator and no
                    // swiping.
                    val sliderView = DefaultSliderView(activity!!)
                    sliderView
                            .image(R.drawable.image_not_found)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)

                    mSlider.addSlider(sliderView)
                    mSlider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    mSlider.disableInteractions()
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    private fun setOrderButtons() {
        v.findViewById<LinearLayout>(R.id.footer_container).visibility = View.VISIBLE
        v.findViewById<View>(pt.aldalor.talho_da_esquina.R.id.bottom_navigation_divider).visibility = View.VISIBLE

        finalize_order_btn = v.findViewById<Button>(R.id.finalize_order_btn)
        order_add_btn = v.findViewById<Button>(R.id.order_add_btn)
        order_remove_btn = v.findViewById<Button>(R.id.order_remove_btn)
        number_of_orders = v.findViewById<TextView>(R.id.nOrders)

        // Sets the initial count and button label, which needs the views bound just above.
        updateOrderText()

        finalize_order_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val progressDialog = Utils.progressDialog(App.instance.mainActivity)
                progressDialog.show()

                var newOrder = false
                // The loop runs over a copy because its body removes from and adds to
                // MainMenu.orderList. Changing the list it iterates would throw
                // ConcurrentModificationException.
                val list = ArrayList<Pair<Int, Product>>()
                list.addAll(MainMenu.orderList)
                for (order in list) {
                    if (order.second.id == product.id) { // if we already have the exact same product we will add to that order
                        // Example: an existing Pair(2, product) with nOrders 3 is replaced by
                        // Pair(5, product) and moves to the end of the list. newOrder = true here
                        // means the quantity was merged into an existing entry.
                        val update = order.first + nOrders
                        MainMenu.orderList.removeAll{it.second.id == order.second.id}
                        MainMenu.orderList.add(Pair(update, product))
                        newOrder = true
                    }
                }
                if (!newOrder) { // the order does not exists, so lets add a new order
                    MainMenu.orderList.add(Pair(nOrders, product))
                }

                // The subtotal grows by this addition only, for example 3 × the unit price,
                // without recomputing the earlier entries.
                MainMenu.subtotalPrice += nOrders.times(product.price) // updates price of all the shopping list

                App.instance.mainActivity.checkSeeCarrinho() // check to see if we need to put or not the Shopping Carrinho

                // save the shopping list in sharedPreferences
                var json = Gson().toJson(MainMenu.orderList)

                val sp = App.instance.preferences
                // sp!! throws NullPointerException if App.instance.preferences is null.
                val editor = sp!!.edit()
                editor.putString("shoppingList", json)
                editor.putFloat("shoppingList_subtotal", MainMenu.subtotalPrice)
                // apply() saves to memory at once and writes to disk in the background.
                editor.apply()

                // All the work above runs synchronously on the click thread, so the dialog is
                // shown and dismissed within this one click.
                progressDialog.dismiss() // close dialog

                // nOrders is not reset after adding, so the stepper keeps its last value for the
                // next add.
                Toast.makeText(App.instance.mainActivity, App.instance.mainActivity.resources.getString(R.string.order_added), Toast.LENGTH_SHORT).show()
            }
        })
        order_add_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                nOrders++
                updateOrderText()
            }
        })
        order_remove_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Keeps the quantity at 1 or more; at 1 the tap is ignored and the label stays
                // unchanged.
                if (nOrders != 1) {
                    nOrders--
                    updateOrderText()
                }
            }
        })
    }

    private fun updateOrderText() {
        number_of_orders.text = nOrders.toString()
        // The label is the add_order string, a bullet, the unit price times nOrders as formatted
        // by toString, and a euro sign, so two units show twice the unit price.
        val str: String = resources.getString(R.string.add_order) + " • " + (product.price.times(nOrders)).toString() + "€"
        finalize_order_btn.text = str
    }
}
