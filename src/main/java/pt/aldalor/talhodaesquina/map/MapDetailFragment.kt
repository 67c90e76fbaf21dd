/*
 * Shows the detail screen for one interest point. onCreateView reads an "id" and a "theme" from
 * the fragment arguments and loads the matching InterestPoint through the database DAO. Only then
 * does it pass the inflated view to the inherited setLayout, so item and theme are set before
 * layout runs. The overrides of setContent and setBottomButtons add to the parent's rendering:
 * they fill the title and an optional location subtitle, and tint the video button icon gray.
 */
package pt.aldalor.talhodaesquina.map

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.lists.small_rows_list.DetailFragment

class MapDetailFragment : DetailFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // With no parent container, nothing is inflated or loaded and no view is returned.
        if (container == null) return null
        val rootView = inflater.inflate(R.layout.detail_view, container, false)


        try {
            val args = arguments ?: return null

            val index = args.getInt("id")
            // A missing theme throws here, and only SQLException is caught below, so this
            // exception leaves onCreateView.
            theme = args.getString("theme") ?: throw NullPointerException()

            item = App.instance.database.interestPointsDao.queryForId(index)

        } catch (e: SQLException) {
            // On a database error the trace is printed and layout still runs with whatever item
            // already held.
            e.printStackTrace()
        }

        val activity = activity ?: throw NullPointerException()
        setLayout(rootView, activity)

        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast requires item to hold an InterestPoint, which onCreateView loads from the
        // interest point DAO.
        val currentPoint = item as InterestPoint

        val titleTextView = rootView.findViewById<TextView>(R.id.title_main)
        titleTextView.text = currentPoint.title
        titleTextView.visibility = View.VISIBLE


        // LOCATION
        val localTextView = rootView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.subtitle)
        val location = currentPoint.location

        // A null or "" location hides the subtitle so it takes no space.
        if (location.isNullOrEmpty()) {
            localTextView.visibility = View.GONE
        } else {
            localTextView.text = location
            localTextView.visibility = View.VISIBLE
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)

        val videoButtonIcon = v.findViewById<ImageView>(R.id.video_button_icon)
        val drawable = videoButtonIcon.drawable
        // SRC_ATOP paints gray only over the icon's existing pixels, so its shape and transparency
        // are kept.
        drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)
    }
}
