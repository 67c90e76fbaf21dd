/*
 * Reveals the password field's text while a finger is down and masks it again on release.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.text.Selection
import android.text.Spannable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

// Shows the password while pressed and hides it again on release
internal class PasswordToggleTouchListener(val formPass : EditText) : View.OnTouchListener {

	override fun onTouch(view: View?, event: MotionEvent): Boolean {
		return if (event.action == MotionEvent.ACTION_UP) {
			// The caret position is saved and set again after the transformation swap so the
			// cursor stays where the user left it.
			val loc = formPass.selectionStart
			formPass.transformationMethod = PasswordTransformationMethod.getInstance()
			Selection.setSelection(formPass.text as Spannable?, loc)
			// Returning true consumes the down and up events.
			true
		} else if (event.action == MotionEvent.ACTION_DOWN) {
			val loc = formPass.selectionStart
			formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
			Selection.setSelection(formPass.text as Spannable?, loc)
			true
		} else {
			// Other actions, such as moves, fall through unhandled and leave the current
			// visibility as it is.
			false
		}
	}
}
