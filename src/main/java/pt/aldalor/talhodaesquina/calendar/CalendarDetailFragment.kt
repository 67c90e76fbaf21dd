/*
 * Reads the agenda entry by its id argument from the local database, then has DetailFragment's
 * setLayout build the shared detail layout. Its setContent override adds the entry's title and
 * formatted date to what the parent fills.
 */
package pt.aldalor.talhodaesquina.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.lists.small_rows_list.DetailFragment

/** Detail of an agenda entry (arguments "id" and "theme"): its title, date and text. */
class CalendarDetailFragment : DetailFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no arguments or no entry for the id, the fragment shows no view.
        if (container == null) return null
        val rootView = inflater.inflate(R.layout.detail_view, container, false)
        val args = arguments ?: return null
        theme = args.getString("theme") ?: ""
        // An unknown id returns before setLayout, so the layout is never built without an item.
        item = App.instance.database.calendarDao.queryForId(args.getInt("id")) ?: return null
        setLayout(rootView, requireActivity())
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        rootView.findViewById<TextView>(R.id.title_main).text = item.title
        rootView.findViewById<TextView>(R.id.subtitle).text = item.formatedDate
    }
}
