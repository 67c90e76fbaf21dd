/*
 * Click listener that dismisses the given alert dialog; the date and time picker's close icon uses
 * it.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.AlertDialog
import android.view.View

internal class CloseClickListener(private val alert: AlertDialog): View.OnClickListener {
    override fun onClick(p0: View?) {
        alert.dismiss()
    }
}
