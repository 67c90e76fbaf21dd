/*
 * Runs the splash screen that prepares stored settings and downloads content from the back office
 * before opening MainActivity. onCreate records a changed version code as a new first run, fixes
 * the language and then picks a path: a confirmation dialog on a first run or language change, or
 * the requests at once. performBackOfficeRequests asks for a token, whose response can carry an
 * update priority that may show an update dialog; otherwise performUpdates sends every content
 * request, and each reports to one counting listener. When every request has succeeded, or a
 * failure is accepted on a normal launch, checkPublicity shows an interstitial banner or goes
 * straight on. The success flag, response counter and round number are shared by those callbacks
 * and the retry dialog.
 */
package pt.aldalor.talhodaesquina

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina._libraries.ContextWrapper
import pt.aldalor.talhodaesquina.main_menu.MainMenu
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class LoadingScreen : Activity() {
    /**
     * True while the "ChangingLanguage" key exists; startMainActivity removes it, so it holds only
     * until this screen hands over.
     */
    private val changingLanguage: Boolean
        get() = preferences.contains("ChangingLanguage")
    lateinit var preferences: SharedPreferences
    /**
     * Stays true until the first failed response of a round; compareAndSet on it lets only one
     * failure path run.
     */
    val success = AtomicBoolean(true)
    /**
     * Successful responses counted in the current round, compared against numberOfServices to
     * decide when all content has arrived.
     */
    val receivedResponses = AtomicInteger(0)
    /**
     * Set when the banner image is tapped, so that coming back to this activity from the opened
     * link goes on to MainActivity.
     */
    private var bannerClick = false
    /** The download round under way; a retry starts a new one. */
    private var round = 0
    companion object {
        /**
         * These lists are filled by performUpdates. They stay empty when the back office can't
         * be reached, and the app goes on with its stored content.
         */
        var productCategories: List<ProductCategory> = listOf()
        var productHighlights: List<Product> = listOf()
        var takeAway: List<Product> = listOf()
    }

    private fun isWifiConnected(): Boolean {
        val conn = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return wifi.isConnected
    }
    var firstTime = true
    private var bundle = Bundle()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = App.instance.preferences
        val editor: SharedPreferences.Editor = preferences.edit()
        // A missing key reads as 1, so an install that has never stored a version code is compared
        // against 1.
        val oldVersionCode = preferences.getInt("VERSION_CODE", 1)
        val versionCode = Utils.getVersionCode(this)
        // A different version code makes this launch behave as a first run, which downloads
        // content and asks before doing so.
        if (oldVersionCode != versionCode) {
            editor.putBoolean("FIRST_TIME", true)
        }
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.putInt("VERSION_CODE", versionCode)
        editor.apply()
        // apply() updates the in-memory preferences at once, so the FIRST_TIME value put just
        // above is already seen here.
        firstTime = preferences.getBoolean("FIRST_TIME", true)
        checkLanguageSettings()
        printKeyHash(this)
        setContentView(R.layout.splashscreen)
        val versionName = findViewById<TextView>(R.id.appVersion)
        versionName.text = "v.1.16"
        // Three cases: a first run or language change without Wi-Fi gets the Wi-Fi warning; a
        // normal launch goes straight to the requests with the update check on; a first run or
        // language change on Wi-Fi gets the download notice first.
        if (!isWifiConnected() && (firstTime || changingLanguage)) {
            showDialogBeforeContinuing(getString(R.string.wifi_is_recommended))
        } else if (!firstTime && !changingLanguage) {
            performBackOfficeRequests(true)
        } else {
            showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
        }
    }

    /**
     * Runs before onCreate, while the lateinit preferences field is still unset, so it reads
     * App.instance directly; the stored language, or "pt" when none is stored, becomes the locale
     * of every resource this activity loads.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ContextWrapper.wrap(
                newBase,
                Locale(App.instance.preferences.getString("Language", "pt"))
            )
        )
    }

    /**
     * After a banner tap opens a link, returning here resumes the activity and continues to the
     * main screen.
     */
    override fun onResume() {
        super.onResume()
        if (bannerClick) {
            startMainActivity()
        }
    }

    /**
     * Uses the stored language, or the device language when none is stored, then keeps only pt, es
     * or en; for example a device language of "fr" is stored as "en". On a first run the unmapped
     * value is also kept as LanguageOriginal and the screen size is recorded.
     */
    private fun checkLanguageSettings() {
        val defaultLanguage = Locale.getDefault().language
        var language = preferences.getString("Language", defaultLanguage)
        if (firstTime) {
            preferences.edit().putString("LanguageOriginal", language).apply()
            getScreenMetrics()
        }
        language = when (language)  {
            "pt" -> "pt"
            "es" -> "es"
            "en" -> "en"
            else -> "en"
        }
        preferences.edit().putString("Language", language).apply()

    }

    /**
     * Stores the display size in pixels once, on a first run, under SCREEN_HEIGHT and
     * SCREEN_WIDTH.
     */
    private fun getScreenMetrics() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        val screenHeight = metrics.heightPixels
        val screenWidth = metrics.widthPixels
        preferences.edit().putInt("SCREEN_HEIGHT", screenHeight).apply()
        preferences.edit().putInt("SCREEN_WIDTH", screenWidth).apply()
    }

    private fun performBackOfficeRequests(
        showUpdate: Boolean
    ) {
        val array = BuildConfig.THEMES_ARRAY_NOT_PARSED
        /**
         * One response per theme, plus product categories,
         * today's highlights, take-away products and the params item.
         */

        val numberOfServices: Int = array.size + 4
        Log.d("Loading", "Num of services needed: $numberOfServices" )

        val pb = findViewById<ProgressBar>(R.id.loading)
        pb.visibility = View.VISIBLE

        // The percentage text is shown only for the full downloads of a first run or language
        // change.
        if (firstTime || changingLanguage) {
            val downloadingProgress = findViewById<TextView>(R.id.downloading_progress)
            downloadingProgress.visibility = View.VISIBLE
        }

        // Each call, including the retry and the "continue" of the update dialog, starts a new
        // round that this listener captures.
        val thisRound = ++round
        val listener = object: Listener<Any> {
            // Contract of this listener: a null response means one request succeeded and any
            // non-null response means it failed. Once success is false, every later response is
            // ignored, so the final step runs at most once; so is a response of an earlier round.
            override fun onResponse(response: Any?) {
                if (thisRound == round && success.get()) {
                    if (response == null) {
                        val received = receivedResponses.incrementAndGet()
                        // With three themes numberOfServices is 7, so each success adds about 14
                        // and the third one shows "42%".
                        val progress = received.toFloat() / numberOfServices.toFloat() * 100F
                        val downloadingProgress = findViewById<TextView>(R.id.downloading_progress)
                        downloadingProgress.text = "${progress.toInt()}%"
                        // Reached only when every request of the round has succeeded.
                        if (received == numberOfServices) { //Done requests
                            checkPublicity()
                        }
                    } else {
                        // A first run or language change has no usable stored content, so a
                        // failure asks to retry or exit on the UI thread; a normal launch goes on
                        // with what is stored.
                        if (firstTime || preferences.contains("ChangingLanguage")) { //Error loading content from backoffice
                            if (!success.compareAndSet(true, false)) return
                            runOnUiThread {
                                showErrorLoadingDialog()
                            }
                        } else { //Get local content because it failed to get new one
                            if (!success.compareAndSet(true, false)) return
                            checkPublicity()
                        }
                    }
                    Log.d("Loading", "Num of services received: ${receivedResponses.get()}" )
                }
            }
        }
        // Receives the token request's answer; an Int answer is an update priority and is saved,
        // otherwise the priority saved by an earlier launch is used.
        val listenerGetToken = object: Listener<Any> {
            override fun onResponse(response: Any?) {
                // The activity may have been closed while the request was pending; then nothing
                // more is started.
                if (!isFinishing) {
                    var updatePriority =
                        preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
                    if (response != null && response is Int) {
                        updatePriority = response
                        preferences.edit().putInt("UPDATE_PRIORITY", updatePriority).apply()
                    }
                    // showUpdate is false when the user chose "continue" in the normal update
                    // dialog, which keeps that dialog from showing again in the same launch.
                    if (updatePriority == UPDATE_DISABLED || !showUpdate) {
                        performUpdates(array, listener)
                    } else {
                        if (!showUpdateDialog(updatePriority)) {
                            performUpdates(array, listener)
                        }
                    }
                }
            }
        }
        App.instance.backOffice.storeLink
        App.instance.backOffice.getToken(listenerGetToken)
        @SuppressLint("StaticFieldLeak")
        val asyncTask = object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                return null
            }
        }
        asyncTask.execute()
    }

    /**
     * Starts one request per theme plus categories, highlights, take-away and the params item, all
     * reporting to the counting listener, which gives the array.size + 4 responses it waits for.
     * The three wrappers store a List answer in the companion fields and report null; any other
     * answer is passed on as a failure.
     */
    fun performUpdates(array: Array<String>, listener: Listener<Any>) {

        for(theme in array){
            App.instance.backOffice.getInfos(listener, theme,0,100)
        }

        App.instance.backOffice.getProductCategories(object: Listener<Any> {
            override fun onResponse(response: Any?) {
                if(response !is List<*>) {
                    listener.onResponse(response)
                } else {
                    productCategories = response as List<ProductCategory>
                    listener.onResponse(null)
                }
            }
        },0, 200)

        App.instance.backOffice.getProductTodaysHighlights(object: Listener<Any> {
            override fun onResponse(response: Any?) {
                if(response !is List<*>) {
                    listener.onResponse(response)
                } else {
                    productHighlights = response as List<Product>
                    listener.onResponse(null)
                }
            }
        })

        App.instance.backOffice.searchProductsByTag(object: Listener<Any> {
            override fun onResponse(response: Any?) {
                if(response !is List<*>) {
                    listener.onResponse(response)
                } else {
                    takeAway = response as List<Product>
                    // Only the first five take-away products are kept.
                    takeAway = takeAway.take(5)
                    listener.onResponse(null)
                }
            }
        }, "Take-Away", 0, 200)


        App.instance.backOffice.getParamsItem(listener)
        // The notification token and the user requests below are not counted by the listener, so
        // they never hold back or fail the loading.
        if (FirebaseInstanceId.getInstance() != null) {
             val firebaseInstanceId = FirebaseInstanceId.getInstance()
             firebaseInstanceId!!.instanceId
            .addOnSuccessListener(this,
                OnSuccessListener<InstanceIdResult> { instanceIdResult ->
                    val token = instanceIdResult?.token
                    // The token is kept in preferences as NotificationCode and also sent to the
                    // back office.
                    if (token != null) {
                        Log.d("NOTIFICATIONS", token)
                        App.instance.preferences.edit()
                            .putString("NotificationCode", token).apply()
                        App.instance.backOffice.postNotificationToken(token)
                    }
                })
        }


        // On a first run LastHighlights is seeded from the stored LastInfoNoticias value, falling
        // back to a fixed default.
        if (firstTime) {
            val editor = preferences.edit()
            editor.putString("LastHighlights", preferences.getString("LastInfoNoticias", "2004-02-11T00:00:00.000Z")).apply()
        }
        // -1 means no user id is stored, and then no likes or addresses are fetched.
        val idUser = preferences.getInt("UserId", -1)
        if (idUser != -1) {
            App.instance.backOffice.getUserLikes(idUser)
            App.instance.backOffice.getUserAddresses(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (response is Addresses) {
                        MainMenu.addressList = response
                    }
                }
            }, idUser)
        }
    }

    /**
     * Shows the interstitial banners in turn, with INTER_ORDER as the index of the next one. With
     * three active banners and INTER_ORDER at 3, the index is reset to 0, the first banner is
     * shown and showFullScreenBanner moves the index to 1. With no active banner the main screen
     * opens at once.
     */
    fun checkPublicity() {
        val vPub = App.instance.database.queryForActivePublicityWithType(PUB_INTERSTITIAL, -1L)

        if (vPub.isEmpty()) {
            startMainActivity()
        } else {
            if (preferences.getInt("INTER_ORDER", 0) >= vPub.size) {
                preferences.edit().putInt("INTER_ORDER", 0).apply()
            }
            val view = vPub.get(preferences.getInt("INTER_ORDER", 0))
            // The banner dialog is created on the UI thread, since this method is also reached
            // from request callbacks.
            runOnUiThread {
                showFullScreenBanner(view)
            }
        }
    }

    /**
     * Clears the language-change marker, passes any extras this activity was started with on to
     * MainActivity, and finishes so the splash screen does not remain behind it.
     */
    private fun startMainActivity() {
        preferences.edit().remove("ChangingLanguage").apply()
        val main = Intent(this@LoadingScreen, MainActivity::class.java)
        if (intent != null && intent.extras != null) {
            main.putExtras(intent.extras!!)
        }
        startActivity(main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        finish()
    }

    /**
     * "Try again" resets the flag and counter before a new round; without the reset the listener
     * would ignore every response because success is false. "Exit" closes the activity.
     */
    fun showErrorLoadingDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    success.set(true)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }

                DialogInterface.BUTTON_NEGATIVE -> with(this) {
                    finish()
                }
            }
            dialog.dismiss()
        }
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.failed_to_download))
            .setNegativeButton(getString(R.string.exit), dialogClickListener)
            .setPositiveButton(getString(R.string.try_again), dialogClickListener)
            .setCancelable(false)
            .create().show()
    }

    /**
     * Back is ignored, so the user leaves this screen only through its dialogs or by going on to
     * the main screen.
     */
    override fun onBackPressed() {

    }

    /**
     * Returns true when an update dialog was shown. Its update button opens the store and
     * finishes. For UPDATE_NORMAL the other button repeats the requests without the update check;
     * any other priority is forced and offers only exit.
     */
    private fun showUpdateDialog(updatePriority: Int): Boolean {
        if (updatePriority == UPDATE_DISABLED) {
            return false
        } else {
            val dialogBuilder = AlertDialog.Builder(this)
            val dialogUpdate = dialogBuilder.setTitle(getString(R.string.updates_dialog)).setPositiveButton(getString(R.string.update)) { dialog, _ ->
                Utils.goToGoogleStore(this)
                finish()
            }
            when (updatePriority) {
                UPDATE_NORMAL -> {
                    dialogUpdate.setMessage(getString(R.string.updates_normal))
                    dialogUpdate.setNegativeButton(getString(R.string.continue_string)) {
                            dialog, which ->
                        performBackOfficeRequests(false)
                    }
                }
                else -> { //FORCED
                    dialogUpdate.setMessage(getString(R.string.updates_forced))
                    dialogUpdate.setNegativeButton(getString(R.string.exit)) { _, _ ->
                        finish()
                    }
                }
            }
            dialogUpdate.setCancelable(false).create().show()
            return true
        }
    }

    /**
     * Asks before the content download; continuing starts the requests with the update check, and
     * exiting closes the activity.
     */
    private fun showDialogBeforeContinuing(message: String) {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    performBackOfficeRequests(true)
                }

                DialogInterface.BUTTON_NEGATIVE -> with(this) {
                    finish()
                }
            }
            dialog.dismiss()
        }

        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(getString(R.string.exit), dialogClickListener)
            .setPositiveButton(getString(R.string.continue_string), dialogClickListener)
            .setCancelable(false)
            .create().show()
    }

    /**
     * Shows a publicity item full screen, adds one to its print count, saves it and moves
     * INTER_ORDER to the next banner. A tap on the image adds one click, saves again and opens the
     * item's link when Utils.canOpenLink allows it; bannerClick then lets onResume continue. An
     * error during the tap goes straight to the main screen.
     */
    private fun showFullScreenBanner(view: Publicity){
        val dialog: Dialog = Dialog(this, R.style.AppTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fullscreenbanner)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // The dialog is not shown once the activity is finishing, which would fail on a closing
        // window.
        if (!isFinishing) {
            dialog.show()
        }
        val iv = dialog.findViewById<ImageButton>(R.id.fullScreenBanner)
        val close = dialog.findViewById<ImageView>(R.id.closeFullScreenBanner)

        Utils.fillPublicity(this, iv, view, false)

        view.numberOfPrints = view.numberOfPrints + 1
        App.instance.database.publicityDao.createOrUpdate(view)
        preferences.edit().putInt("INTER_ORDER", preferences.getInt("INTER_ORDER", 0) + 1).apply()
        iv.setOnClickListener {
            try {
                view.numberOfClicks = view.numberOfClicks + 1
                App.instance.database.publicityDao.createOrUpdate(view)
                if (Utils.canOpenLink(view.url)) {
                    dialog.dismiss()
                    val browse = Intent(Intent.ACTION_VIEW, Uri.parse(view.url))
                    startActivity(browse)
                }
                bannerClick = true
            } catch (e: Exception) {
                e.printStackTrace()
                startMainActivity()
            }
        }
        // Auto-close hides the close button and continues after isAutoCloseTime seconds, for
        // example 5 gives a delay of 5000 ms; otherwise the close button dismisses the banner and
        // continues.
        if (view.isAutoClose) {
            close.visibility = View.GONE
            Handler().postDelayed({
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                startMainActivity()
            }, view.isAutoCloseTime * 1000L)
        } else {
            close.visibility = View.VISIBLE
            close.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                startMainActivity()
            }
        }
    }

    /**
     * Logs the package name and, for each signing certificate, the Base64 form of its SHA digest;
     * every exception is caught and only logged.
     */
    fun printKeyHash(context: Activity) {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.applicationContext.packageName,
                PackageManager.GET_SIGNATURES
            )
            Log.e("Package Name=", context.applicationContext.packageName)
            for (signature in packageInfo.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val key = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.e("Key Hash=", key)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }
}
