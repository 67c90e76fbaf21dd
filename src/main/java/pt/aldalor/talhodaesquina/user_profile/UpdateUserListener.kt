/*
 * Receives the reply to a user-update request and applies it to the profile screen on the UI
 * thread, only while the profile is attached. A null reply counts as success. Each field leaves
 * edit mode, with its edit widget hidden and its read-only view shown and filled from the edited
 * text. The buttons get their view-mode labels back, the editing flag in preferences is cleared,
 * and the contact QR code and both photos are refreshed. Any other reply opens a dialog that
 * cannot be dismissed, whose retry calls updateUser again with the same views and whose cancel
 * calls goBack.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.microsoft.appcenter.utils.HandlerUtils
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.R

internal class UpdateUserListener(
        private val profile: UserProfile,
        private val username: TextView, private val usernameEdit: EditText,
        private val email: TextView,  private val emailEdit: EditText,
        private val phoneNumber: TextView,  private val phoneNumberEdit: EditText,
        private val userPhoto: ImageView,  private val userPhotoEdit: ImageView,
        private val nif: TextView,  private val nifEdit: EditText,
        private val logoutButton: Button, private val editButton: Button, private val traceStatus: TextView?, private val traceStatusLayout: LinearLayout?, private val traceEdit: Switch?): Listener<Any?> {
    override fun onResponse(response: Any?) {
        if (profile.isAdded) {
            HandlerUtils.runOnUiThread {
                // The login buttons are re-enabled before branching, so this happens on success
                // and on failure alike.
                profile.enableDisableLoginsButton(profile.rootView!!, true)
                // if the user was posted sucessfully
                if (response == null) {
                    // Each read-only view is shown and its edit twin set to GONE, so only one of
                    // each pair takes space in the layout.
                    username.visibility = View.VISIBLE
                    usernameEdit.visibility = View.GONE
                    email.visibility = View.VISIBLE
                    emailEdit.visibility = View.GONE
                    phoneNumber.visibility = View.VISIBLE
                    phoneNumberEdit.visibility = View.GONE
                    userPhoto.visibility = View.VISIBLE
                    userPhotoEdit.visibility = View.GONE
                    nif.visibility = View.VISIBLE
                    nifEdit.visibility = View.GONE

                    logoutButton.text = profile.resources.getString(R.string.logout)

                    editButton.text = profile.getString(R.string.edit_information)

                    // The read-only views take the edited text, because the QR code and later
                    // reads use these views.
                    this@UpdateUserListener.username.text = usernameEdit.text
                    this@UpdateUserListener.email.text = emailEdit.text
                    this@UpdateUserListener.phoneNumber.text = phoneNumberEdit.text
                    this@UpdateUserListener.nif.text = nifEdit.text

                    Log.v("editInfo", "user posted sucessul")
                    this@UpdateUserListener.username.text = usernameEdit.text
                    this@UpdateUserListener.email.text = emailEdit.text
                    this@UpdateUserListener.phoneNumber.text = phoneNumberEdit.text
                    this@UpdateUserListener.nif.text = nifEdit.text
                    val editor = profile.preferences.edit()
                    // The flag is written as false to mark that editing has ended; apply saves it
                    // without blocking the UI thread.
                    editor.putBoolean("EDITING_PROFILE", false)
                    editor.apply()
                    val qrCode = profile.activity!!.findViewById<ImageView>(R.id.qr_code)
                    // This must run after the text copies above, since the QR code is built from
                    // the read-only texts just filled in.
                    profile.showContactQRCode(qrCode, username.text.toString(), phoneNumber.text.toString(), email.text.toString())

                    // Both photo views are fetched again, so view mode and edit mode show the same
                    // picture.
                    profile.fetchUserPicture(userPhoto)
                    profile.fetchUserPicture(userPhotoEdit)
                } else {
                    // With setCancelable(false), back or an outside touch does not close the
                    // dialog, so the user must choose retry or cancel.
                    AlertDialog.Builder(profile.activity)
                            .setMessage(profile.getString(R.string.no_update))
                            .setTitle(profile.getString(R.string.warning))
                            .setPositiveButton(profile.getString(R.string.try_again)) {_, _ ->
                                profile.updateUser(editButton, logoutButton, userPhoto, userPhotoEdit, username, usernameEdit, email, emailEdit, phoneNumber, phoneNumberEdit, nif, nifEdit, traceStatus, traceStatusLayout, traceEdit)
                            }
                            .setNegativeButton(profile.getString(R.string.cancelar)) {_, _ ->
                                profile.goBack()
                            }
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

}
