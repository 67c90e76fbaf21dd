/*
 * Builds a settings screen whose rows open dialogs that store choices in the app's shared
 * preferences: unit of measure, language, a notification switch and a bulk image download.
 * onCreateView inflates the layout into v, fills the labels from preferences through
 * showSelectedOptions and wires each row to its dialog. The measure dialog refreshes the labels in
 * place, while the language dialog restarts the app through LoadingScreen. The download flow shows
 * a confirmation dialog, then a non-cancelable progress dialog. That dialog's background task
 * fetches every stored image URL with Glide and waits on countDownLatch before closing.
 */
package pt.aldalor.talhodaesquina.user_profile

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.microsoft.appcenter.utils.HandlerUtils

import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch

import needle.Needle

import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.LoadingScreen
import pt.aldalor.talhodaesquina.MainActivity
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

/**
 * Settings screen: unit of measure, language, notifications and downloading all images.
 */
class ConfigurationFragment : Fragment() {
    /**
     * Title source read from the "theme" argument; it is an empty string when the argument has no
     * such key.
     */
    private lateinit var theme: String
    /**
     * Root view of the inflated layout. showSelectedOptions looks up its labels here, so v must be
     * assigned before that method runs.
     */
    private lateinit var v: View
    /**
     * A new latch is created for each download run, with one count per image. Every Glide callback
     * counts it down so the background task can wait for all of them.
     */
    private lateinit var countDownLatch: CountDownLatch

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        v = inflater.inflate(R.layout.configurations_layout, container, false)
        // arguments!! throws if the fragment was created without an arguments bundle.
        theme = arguments!!.getString("theme", "")
        // Underscores become spaces for the title, e.g. "my_theme" shows as "my theme".
        Utils.navigationBar(v, theme.replace("_", " "), App.getInstance().mainActivity)
        // Runs after v is set because it reads its labels from that view.
        showSelectedOptions()
        v.findViewById<LinearLayout>(R.id.download_everything_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    downloadAll()
                }
            })
        v.findViewById<LinearLayout>(R.id.unit_measure_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showAlertMeasure(
                        resources.getString(R.string.unit_measure),
                        arrayOf(
                            resources.getString(R.string.km),
                            resources.getString(R.string.m)
                        )
                    )
                }
            })
        v.findViewById<LinearLayout>(R.id.language_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showAlertLanguage(resources.getString(R.string.language))
                }
            })

        val switch = v.findViewById<Switch>(R.id.switch_notification)
        // The switch starts from the stored value, which defaults to true when the key was never
        // written, so notifications count as on until the user turns them off.
        switch.isChecked = App.getInstance().preferences.getBoolean("UseNotifications", true)
        switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                // Each toggle writes the new state at once with apply(), which saves
                // asynchronously; there is no separate save step.
                if (isChecked)
                    App.getInstance().preferences.edit().putBoolean("UseNotifications", true)
                        .apply()
                else {
                    App.getInstance().preferences.edit().putBoolean("UseNotifications", false)
                        .apply()
                }
            }
        })

        return v
    }


    private fun showSelectedOptions() {
        // When nothing is stored yet, the defaults "km" and "pt" are shown.
        val measure = App.getInstance().preferences.getString("Measure", "km")
        val lang = App.getInstance().preferences.getString("Language", "pt")
        // capitalize upper-cases only the first character, so "km" shows as "Km".
        v.findViewById<TextView>(R.id.selected_measure).text = measure!!.capitalize()
        val locale = Locale(lang)
        // The language is named in its own locale, e.g. "pt" shows as "Português" whatever the
        // device language is.
        v.findViewById<TextView>(R.id.selected_language).text =
            locale.getDisplayLanguage(locale).capitalize()
    }


    /**
     * Show options for choosing language
     * @param title Alert dialog title
     */
    private fun showAlertLanguage(title: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(App.getInstance().mainActivity)
        builder.setTitle(title)
        // The item index maps to a language code by position in getSupportedLanguages, so index 1
        // stores "es"; any other index stores nothing but still restarts.
        builder.setItems(getSupportedLanguages(),
            DialogInterface.OnClickListener { di, i ->
                if (i == 0) {
                    App.getInstance().preferences.edit().putString("Language", "pt").apply()

                } else if (i == 1) {
                    App.getInstance().preferences.edit().putString("Language", "es").apply()
                } else if (i == 2) {
                    App.getInstance().preferences.edit().putString("Language", "en").apply()
                }

                // The flag is stored before the restart; LoadingScreen is started and MainActivity
                // finished, so the screens are built again after the preference change.
                App.getInstance().preferences.edit().putBoolean("ChangingLanguage", true).apply()
                // The cast throws if the host activity is not a MainActivity.
                val mainActivity = activity as MainActivity
                startActivity(
                    Intent(
                        mainActivity,
                        LoadingScreen::class.java
                    )
                )
                mainActivity.finish()


            })
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Names of the selectable languages, in the order pt, es, en
     */
    private fun getSupportedLanguages(): Array<String> {
        val lang = App.getInstance().preferences.getString("Language", "pt")
        val locale = Locale(lang)
        // Entries must keep the pt, es, en order that the language dialog relies on. Each name is
        // written in the current language, e.g. "Inglês" for en while the app is in pt.
        return arrayOf(
            Locale("pt").getDisplayLanguage(locale).capitalize(),
            Locale("es").getDisplayLanguage(locale).capitalize(),
            Locale("en").getDisplayLanguage(locale).capitalize()
        )
    }

    /**
     * Show options for choosing measure
     * @param options Array of options to be shown
     * @param title Alert dialog title
     */
    private fun showAlertMeasure(title: String, options: Array<String>) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(App.getInstance().mainActivity)
        builder.setTitle(title)
        // Index 0 stores "km" and index 1 stores "mi", matching the positions in the options array
        // the caller passes.
        builder.setItems(options,
            DialogInterface.OnClickListener { di, i ->

                when (i) {
                    0 -> App.getInstance().preferences.edit().putString("Measure", "km")
                        .apply()
                    1 -> App.getInstance().preferences.edit().putString("Measure", "mi")
                        .apply()
                }
                // Re-reads the preferences so the label changes without leaving the screen.
                showSelectedOptions()
            })
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun downloadAll() {
        // This confirmation dialog is the first of two steps; the negative button only dismisses
        // it, and the positive button opens the progress dialog.
        AlertDialog.Builder(App.getInstance().mainActivity)
            .setMessage(resources.getString(R.string.content_will_be_downloaded))
            .setNegativeButton(
                getString(R.string.no),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        if (di != null) di.dismiss()
                    }
                }).setPositiveButton(
                getString(R.string.yes),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        val loadingView: View =
                            layoutInflater.inflate(R.layout.loading_view, null)
                        val builder =
                            AlertDialog.Builder(App.getInstance().mainActivity)
                        loadingView.findViewById<TextView>(R.id.loading_label).text =
                            resources.getString(R.string.carregar_images)
                        loadingView.findViewById<ProgressBar>(pt.aldalor.talho_da_esquina.R.id.loading).indeterminateDrawable.setTint(
                            Color.BLACK
                        )
                        // Not cancelable, so back presses and outside taps cannot close it while
                        // downloads run; it closes only through dismiss at the end of the
                        // background task.
                        val dialog = builder.setView(loadingView)
                            .setCancelable(false).create()

                        var text = loadingView.findViewById<TextView>(pt.aldalor.talho_da_esquina.R.id.downloading_progress)
                        text.visibility = View.VISIBLE


                        // Work starts only once the dialog is visible, so the progress text is on
                        // screen before the first update.
                        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                            override fun onShow(dia: DialogInterface?) {
                                Needle.onBackgroundThread().execute {
                                    // The database query runs on Needle's background thread, off
                                    // the UI thread.
                                    val allImages = App.getInstance().database.imageDao.queryForAll()
                                    // The count equals the number of images. With an empty list it
                                    // starts at 0, the text shows "0/0" and await returns at once.
                                    countDownLatch = CountDownLatch(allImages.size)
                                    // Progress is shown as completed/total, with completed
                                    // computed as total minus the latch's remaining count. With 5
                                    // images and 2 callbacks done, the count is 3 and the text
                                    // reads "2/5".
                                    var message =
                                        "" + (allImages.size - countDownLatch.count) + "/"
                                    message += allImages.size


                                    // TextView changes must happen on the UI thread, hence the hop
                                    // from the background thread.
                                    HandlerUtils.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            text.text = message
                                        }
                                    })


                                    // downloadOnly caches each file without displaying it. submit
                                    // starts the request without waiting, so all downloads are
                                    // queued while this thread moves on to await.
                                    for (image in allImages) {
                                        Glide.with(this@ConfigurationFragment)
                                            .downloadOnly()
                                            .load(image.url)
                                            .addListener(object :
                                                RequestListener<File> {
                                                override fun onLoadFailed(
                                                    e: GlideException?,
                                                    model: Any?,
                                                    target: Target<File>?,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    // Failures count down too, so a URL that cannot be
                                                    // loaded still lets the latch reach zero.
                                                    countDownLatch.countDown()
                                                    message = "" + (allImages.size - countDownLatch.count) + "/"
                                                    message += allImages.size
                                                    HandlerUtils.runOnUiThread(object : Runnable {
                                                        override fun run() {
                                                            text.text = message
                                                        }
                                                    })
                                                    // Returning false lets Glide carry on with its
                                                    // normal failure handling.
                                                    return false
                                                }
                                                override fun onResourceReady(
                                                    resource: File?,
                                                    model: Any?,
                                                    target: Target<File>?,
                                                    dataSource: DataSource?,
                                                    isFirstResource: Boolean
                                                ): Boolean {
                                                    // Same progress update as the failure path; between
                                                    // them, the latch reaches zero once every image has
                                                    // reported.
                                                    countDownLatch.countDown()
                                                    message =
                                                        "" + (allImages.size - countDownLatch.count) + "/"
                                                    message += allImages.size
                                                    HandlerUtils.runOnUiThread(object : Runnable {
                                                        override fun run() {
                                                            text.text = message
                                                        }
                                                    })
                                                    return false
                                                }
                                            }).submit()
                                    }
                                    // Blocks only the background thread until every request has
                                    // called back, then closes the progress dialog.
                                    countDownLatch.await()
                                    dialog.dismiss()
                                }
                            }
                        })
                        dialog.show()
                    }
                })
            .show()
    }
}
