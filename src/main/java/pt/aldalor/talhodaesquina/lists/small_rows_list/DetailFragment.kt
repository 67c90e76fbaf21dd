/*
 * Base screen that shows one item's details: a subclass assigns theme and item, then calls
 * setLayout to fill an inflated view. setLayout sets up the navigation bar and web view, fills the
 * image slider from the images the database holds for the item, runs the setContent hook and wires
 * the bottom buttons. The share button builds a plain-text intent from the item's title, HTML body
 * and link, after a storage permission check whose answer can come back later through
 * onRequestPermissionsResult. The browser row opens the item's link, adding a scheme if it has
 * none.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.SliderTypes.DefaultSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.FullScreenImage
import pt.aldalor.talhodaesquina.MAX_DOTS_SLIDER
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.STORAGE_PERMISSIONS
import pt.aldalor.talhodaesquina.Utils

open class DetailFragment: Fragment() {
    /**
     * Both lateinit fields must be assigned before setLayout runs, because every step below reads
     * them and an unassigned one throws UninitializedPropertyAccessException.
     */
    protected lateinit var theme: String
    protected open lateinit var item: Item

    /* --------------- Used in more than one type of item ---------------- */
    protected fun setLayout(v: View, activity: Activity) {
        Utils.navigationBar(v, theme, activity)
        Utils.setWebview(v.findViewById<WebView>(R.id.web), item)

        // The slider is optional in the layouts; findViewById returns null when the view has no
        // R.id.slider, so the slider setup is skipped.
        if(v.findViewById<View>(R.id.slider) != null) {
            configImageSlider(v)
        }

        // setContent runs after the slider and before the bottom buttons, so a subclass can fill
        // its own views in between.
        setContent(v)
        // Botton of the page
        setBottomButtons(v)
    }

    /**
     * Empty by default; subclasses override it and call super.
     */
    protected open fun setContent(rootView: View) {

    }

    override fun onResume() {
        super.onResume()
        // The scroll back to the top is posted 100 ms later; the ?. calls skip it when the
        // fragment no longer has a view.
        Handler().postDelayed({view?.findViewById<ScrollView>(R.id.scroll_view_list)?.scrollTo(0,0)}, 100)
        Log.d("Detail","OnResume")
    }

    /********* SLIDER *************/
    private fun configImageSlider(rootView:View) {
        val slider = rootView.findViewById<SliderLayout>(R.id.slider)

        Utils.resizeSliderPageIndicators(slider)
        slider.stopAutoCycle()

        // Only SQLException is caught; the slider then keeps only what was added before the
        // failure.
        try {
            val imageArray : List<Image> = App.instance.database.lookupImagesFor(item)

            if(imageArray.size>0) {
                for(img in imageArray) {
                    val sliderView = Utils.newSlider(activity!!,img, true)
                    val slider_fullscreen_bt = rootView.findViewById<View>(R.id.slider_fullscreen_bt)

                    //Open full screen if link
                    if(imageArray.size>1)  {
                        slider_fullscreen_bt.isClickable = false
                        sliderView.setOnSliderClickListener{
                            if (img.sourceLink!=null){
                                val intent = Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", img.sourceLink)
                                startActivity(intent)
                            }
                        }
                    } else {
                        slider_fullscreen_bt.isClickable = true
                        slider_fullscreen_bt.setOnClickListener{
                            if (img.sourceLink!=null){
                                val intent = Intent(activity, FullScreenImage::class.java)
                                intent.putExtra("ImagePath", img.sourceLink)
                                startActivity(intent)
                            }
                        }
                    }
                    slider.addSlider(sliderView)
                }
                // Disable slider options if just one image
                if(imageArray.size == 1) {
                    slider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                    slider.disableInteractions()
                } else if (imageArray.size > MAX_DOTS_SLIDER) {
                    slider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                    val customPageIndicator = rootView.findViewById<TextView>(R.id.customPageIndicator)
                    customPageIndicator.visibility = View.VISIBLE
                    customPageIndicator.text = "1/${slider.sliderCount}"
                    slider.addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                        override fun onPageScrollStateChanged(state: Int) {}
                        // position is zero-based, so with 12 slides the third page shows "3/12".
                        override fun onPageSelected(position: Int) { customPageIndicator.text = "${position + 1}/${slider.sliderCount}" }
                    })
                }
            } else {
                // With no images, calendar items hide the whole slider area, while other items
                // show a single fixed placeholder that cannot be swiped.
                if (item is CalendarItem) {
                    val slider_layout: View = rootView.findViewById<View>(R.id.image_slider_parent)
                    slider_layout.visibility = View.GONE
                } else {
                    val sliderView = DefaultSliderView(activity!!).image(R.drawable.image_not_found).setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    slider.addSlider(sliderView)
                    slider.indicatorVisibility = PagerIndicator.IndicatorVisibility.Invisible
                    slider.disableInteractions()
                }
            }

        } catch (e: SQLException) { e.printStackTrace() }
    }

    /********* ROW BUTTONS *************/
    private fun shareImage () {
        try {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                    (getString(R.string.app_name) + " - " + item.title))


            // Each assignment replaces the previous type, so the intent is sent with "text/plain".
            sharingIntent.type = "message/rfc822"
            sharingIntent.type = "text/plain"

            //Create html description
            val msg = if (item.html.isNullOrEmpty()) "" else Html.fromHtml(item.html).toString()
            var link =""
            // The link line is added only when the link has non-blank text, so a link of "   "
            // adds nothing.
            if(item.link!=null) {
                if (item.link!!.trim().isNotEmpty()) {
                    link = "\n\nLink: "+ item.link
                }
            }

            // For title "A", no body and link "x.pt", the text is "A", four newlines, then "Link:
            // x.pt".
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + msg + link)

            try {
                // The chooser lets the user pick the receiving app; when no activity can handle
                // it, a short toast is shown.
                startActivity(Intent.createChooser(sharingIntent,
                        getString(R.string.share_method)))
            } catch (ex: ActivityNotFoundException) {
                //Incompatible application to share this file
                Toast.makeText(activity,getString(R.string.compatible_apps),Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity!!,getString(R.string.error_message),Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(activity!!,getString(R.string.error_message),Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Sharing resumes only when the request code is STORAGE_PERMISSIONS and Utils accepts the
        // grant results; otherwise a toast is shown and the app's settings screen is opened.
        if(requestCode== STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            shareImage()
        } else {
            Toast.makeText(activity,getString(R.string.storage_permission),Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    protected open fun setBottomButtons(v: View) {
        // Share button
        v.findViewById<View>(R.id.share_button).setOnClickListener{
            // When the check returns false, the share can still happen later through
            // onRequestPermissionsResult.
            if(Utils.checkStoragePermissions(this))
                shareImage()
        }

        //Open In browser
        val openBrowserRow = v.findViewById<View>(R.id.openInBrowser)
        // A non-null link tints the icon with the accent colour and makes the row clickable. A
        // null link leaves the row without a listener and tints the icon gray.
        if(item.link!=null) {
            val openInBrowser_icon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            openInBrowser_icon.drawable.setColorFilter(resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            openBrowserRow.setOnClickListener {
                try {
                    var mLink = item.link!!.toString()

                    if(!mLink.startsWith("http://") && !mLink.startsWith("https://"))
                        mLink = "http://$mLink"

                    val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mLink))
                    startActivity(myIntent)
                } catch (e: Exception) {e.printStackTrace()}
            }
        } else {
            val openInBrowser_icon = v.findViewById<ImageView>(R.id.openInBrowser_icon)
            openInBrowser_icon.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
        }
    }

}
