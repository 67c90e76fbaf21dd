/*
 * Suggestion form that e-mails a name and a message. It fills in the stored Username, and on
 * submit requires both fields. It then builds a mailto intent to the PARAMS_EMAILPARAM address,
 * falling back to a fixed address when that preference is missing, hides the keyboard and opens a
 * chooser with request code 321. When that request returns, the fragment leaves through the
 * activity's back handling.
 */
package pt.aldalor.talhodaesquina

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

class Sugestions : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.sugestions, container, false)

        // Needs the fragment to be attached, as do the other activity!! calls below.
        Utils.navigationBar(rootView, getString(R.string.sugestoes_label), activity!!)

        val submitBtn = rootView.findViewById<View>(R.id.submit)

        submitBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                submitForm(rootView)
            }
        })

        val preferences = App.instance.preferences
        // The name field is filled only when a non-empty Username is stored.
        if (preferences.getString("Username", "") != "") {
            val nomeTxt = rootView.findViewById<EditText>(R.id.nomeEdit)
            nomeTxt.setText(preferences.getString("Username", ""))
        }

        return rootView
    }

    private fun submitForm(v: View) {
        val nomeTxt = v.findViewById<EditText>(R.id.nomeEdit)
        val name = nomeTxt.text.toString()

        val sugesTxt = v.findViewById<EditText>(R.id.sugestaoEdit)
        val sugest = sugesTxt.text.toString()

        // If either field is blank, no mail is built and a toast asks the user to fill the form.
        if (name.isNotEmpty() && sugest.isNotEmpty()) {
            val content = "Nome: $name\n\nSugestão: $sugest"
            val email = App.instance.preferences.getString("PARAMS_EMAILPARAM", "feedback@mail.example")!!

            val iSend = Intent(Intent.ACTION_SENDTO)
            iSend.type = "text/plain"
            iSend.putExtra(Intent.EXTRA_SUBJECT, "Sugestão " + getString(R.string.app_name))
            iSend.putExtra(Intent.EXTRA_TEXT, content)
            iSend.data = Uri.parse("mailto:$email")

            // Hides the keyboard before the chooser covers the form.
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)

            // The request code 321 is what onActivityResult matches to close this screen.
            startActivityForResult(Intent.createChooser(iSend, "Enviar Email"), 321)

        } else {
            Toast.makeText(activity, getString(R.string.fill_form), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("result", "$requestCode, $resultCode")
        if (requestCode == 321) {
            // Runs for any result code, so cancelling the chooser also closes the form.
            activity!!.onBackPressed()
        }
    }
}
