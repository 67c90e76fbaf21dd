/*
 * Detail screen for info items, built on the base detail fragment. onCreateView reads the item id
 * and theme from the arguments and loads the item through infoDao. It swaps the notifications
 * theme for the item's own category, then inflates the speakers layout when the theme is
 * ORADORES_THEME and hands the view to setLayout. Its setContent and setBottomButtons overrides
 * run inside setLayout and add the image, title, subtitle and video button.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.main_menu.ORADORES_THEME

class InfoDetailFragment : DetailFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No view is created when there is no container or no arguments.
        if(container==null)
            return null

        var view = inflater.inflate(R.layout.detail_view, container, false)

        try {
            if (arguments == null)
                return null
            val itemId = arguments!!.getInt("id");
            // The "theme" argument is required; the !! throws if it is missing.
            theme = arguments!!.getString("theme")!!
            item = App.instance.database.infoDao.queryForId(itemId)
            // An item opened from notifications takes its category as the theme, so the layout
            // choice and the content below follow that category.
            if(theme == getString(R.string.notifications) && item is InfoItem) {
                theme = (item as InfoItem).category
            }

        } catch (e: SQLException) { e.printStackTrace() }


        if (theme == ORADORES_THEME) {
            view = inflater.inflate(R.layout.detail_view_oradores, container, false)
        }

        // setLayout runs only after theme and item are assigned, which the base class requires.
        setLayout(view,activity!!)
        return view
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast throws ClassCastException if item is not an InfoItem.
        val infoItem = item as InfoItem

        // Only the speakers layout gets the image filled.
        if (theme == ORADORES_THEME) {
            Utils.fillImageView(this,rootView.findViewById<ImageView>(com.facebook.R.id.image),infoItem, false, false, true)
        }

        val tt = rootView.findViewById<TextView>(R.id.title_main)
        if(infoItem.isShowTitle) {
            tt.text = infoItem.title
            tt.visibility = View.VISIBLE
        } else {
            tt.visibility = View.GONE;
        }

        // The subtitle comes from the item's stored options under "Subtitle"; when it is null or
        // empty, the view is hidden.
        val subtitle = Utils.getValueFrom(infoItem.optionsStored,"Subtitle")
        val subtitle_view = rootView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.subtitle)
        if(subtitle.isNullOrEmpty()) {
            subtitle_view.visibility = View.GONE
        } else {
            subtitle_view.text = subtitle
            subtitle_view.visibility = View.VISIBLE
        }
    }

    override fun setBottomButtons(v: View) {
        // The base buttons are wired first, then the video row is added.
        super.setBottomButtons(v)
        val infoItem = item as InfoItem

        val activity = activity!!
        val video_button_icon: ImageView = v.findViewById(R.id.video_button_icon)
        val video_button: View = v.findViewById(R.id.video_button)
        Utils.startYoutubeWithFullscreenOption(activity,infoItem,video_button_icon,video_button,"Video Link")
    }
}
