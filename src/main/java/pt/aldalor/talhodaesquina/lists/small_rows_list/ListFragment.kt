/*
 * newInstance makes a plain ListFragment whose arguments carry the theme under INFO_THEME and the
 * key, which may be null, under Tag.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.os.Bundle

/** A list of a theme's infos; DetailedList shows them. */
open class ListFragment : androidx.fragment.app.ListFragment() {
    companion object {
        fun newInstance(items: List<*>?, theme: String, key: String? = null): ListFragment {
            val fragment = ListFragment()
            val bundle = Bundle()
            bundle.putString("INFO_THEME", theme)
            bundle.putString("Tag", key)
            fragment.arguments = bundle
            return fragment
        }
    }
}
