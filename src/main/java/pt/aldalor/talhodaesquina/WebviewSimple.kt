/*
 * Inflates the web layout, fills the toolbar from the INFO_THEME argument, and loads the URL
 * argument in a WebView that runs JavaScript. The lifecycle overrides pass resume and pause on to
 * the WebView and destroy it along with the fragment.
 */
package pt.aldalor.talhodaesquina

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** A web page in the app, under a toolbar with its title (arguments INFO_THEME and URL). */
class WebviewSimple : Fragment() {
    private var web: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.webview_simple, container, false)
        Utils.navigationBar(view, arguments?.getString("INFO_THEME") ?: "", requireActivity())
        web = view.findViewById<WebView>(R.id.web).apply {
            // With a client set, tapped links load inside this WebView instead of opening in
            // another app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            // Without a URL argument, a blank page loads.
            loadUrl(arguments?.getString("URL") ?: "about:blank")
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
    }

    override fun onPause() {
        web?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        web?.destroy()
        web = null
        super.onDestroy()
    }
}
