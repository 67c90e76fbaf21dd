/*
 * Shows a networking menu whose three buttons open the user profile, a QR reader or a networking
 * list. The QR reader starts only when Utils.checkPhotoPermissions returns true. Otherwise
 * onRequestPermissionsResult starts it once a PHOTO_PERMISSIONS result passes
 * Utils.checkGrantedPermissions. The networking list opens only when a non-empty Username is
 * stored in preferences; otherwise a no-login dialog is shown.
 */
package pt.aldalor.talhodaesquina.networking

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.PHOTO_PERMISSIONS
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.user_profile.UserProfile

class Networking : Fragment() {

    /**
     * Holds the host activity and hides the fragment's own activity property, so the profile click
     * reads this field.
     */
    private var activity : Activity? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.networking_menu, container, false)
        Utils.navigationBar(rootView, "Networking", getActivity()!!)
        // Must be set before any click, because the profile listener casts this field to
        // MainActivity.
        activity = getActivity()

        val profileBtn   = rootView.findViewById<Button>(R.id.perfil)
        val qrBtn        = rootView.findViewById<Button>(R.id.qrcode)
        val networkingBtn= rootView.findViewById<Button>(R.id.rede)

        profileBtn.setOnClickListener {
            (activity as MainActivity).performTransaction(UserProfile())
        }

        qrBtn.setOnClickListener {
            // When this check returns false the reader is not started here, but
            // onRequestPermissionsResult below can start it later.
            if(Utils.checkPhotoPermissions(this)) {
                (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
            }
        }

        networkingBtn.setOnClickListener {

            // A missing Username key falls back to "", so it is handled the same as an empty name.
            if(App.instance.preferences.getString("Username", "") != "")
                (getActivity() as MainActivity).performTransaction(NetworkingList())
            else
                Utils.showDialog(getActivity()!!, getString(R.string.no_login), -1)
        }

        return rootView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only results for PHOTO_PERMISSIONS that pass checkGrantedPermissions open the reader.
        if (requestCode == PHOTO_PERMISSIONS && Utils.checkGrantedPermissions(grantResults))
            (getActivity() as MainActivity).startNewIntent(QRreader::class.java)
    }
}
