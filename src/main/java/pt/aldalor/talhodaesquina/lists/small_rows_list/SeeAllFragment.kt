/*
 * An empty Fragment subclass with no view or behaviour.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import androidx.fragment.app.Fragment

class SeeAllFragment : Fragment() {

}
