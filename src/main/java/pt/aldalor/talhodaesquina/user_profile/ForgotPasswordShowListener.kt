/*
 * Replaces the dialog's positive-button handler once the dialog is visible.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

internal class ForgotPasswordShowListener(val clickListener : ForgotPasswordClickListener, val dialog : AlertDialog, val input : View) : DialogInterface.OnShowListener {

	/**
	 * AlertDialog buttons exist only after show, and a handler set this way stops the default
	 * dismiss-on-click.
	 */
	override fun onShow(dialogInterface: DialogInterface) {
		(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setOnClickListener(ForgotPasswordSendClickListener(this))
	}
}
