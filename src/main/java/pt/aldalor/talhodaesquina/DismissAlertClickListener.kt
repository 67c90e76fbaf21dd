/*
 * Closes the dialog it was built with, whichever view was clicked.
 */
package pt.aldalor.talhodaesquina

import android.app.AlertDialog
import android.view.View

class DismissAlertClickListener(private val alert : AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        alert.dismiss()
    }

}
