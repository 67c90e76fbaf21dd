package pt.aldalor.talhodaesquina

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backoffice.BackOfficeServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivities that a test started; none is ever stopped, so its banner timer runs on. */
private val mains = mutableListOf<MainActivity>()

/**
 * Starts a back-office stand-in on a free port and points the app at it. The banner timers of the
 * test before stop first: their ticks would write that test's publicity into this test's DB.
 */
fun startBackOffice(): BackOfficeServer {
    mains.onEach { it.stopBanners() }.clear()
    val server = BackOfficeServer.start(0)
    BuildConfig.BASE_URL = server.url()
    return server
}

/** Runs the main looper until the condition holds (the back office answers on other threads). */
fun waitUntil(what: String = "condition", timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
    latestDialog()!!.getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Every text shown under the view. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.texts(): List<String> = texts(window.decorView)

/** Launches the app as the launcher does, passes the download dialog and gives MainActivity. */
fun launchToMain(): MainActivity {
    val loading = Robolectric.buildActivity(LoadingScreen::class.java).setup().get()
    waitUntil("the download dialog") { latestDialog()?.isShowing == true }
    clickDialog()
    waitUntil("MainActivity to start") { shadowOf(loading).peekNextStartedActivity() != null }
    val main = startMain(shadowOf(loading).nextStartedActivity)
    waitUntil("the home screen") { main.texts().isNotEmpty() }
    return main
}

/** Builds and shows MainActivity for the intent that LoadingScreen started. */
fun startMain(intent: Intent): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { mains.add(it) }

/** Calls the back office and gives what its listener got. */
fun answer(request: (pt.aldalor.backend.services.Listener<Any>) -> Unit): Any? {
    var result: Any? = null
    var done = false
    request(pt.aldalor.backend.services.Listener { result = it; done = true })
    waitUntil("the back office's answer") { done }
    return result
}

/** The fragment on top of MainActivity, once the transactions have run. */
fun MainActivity.top(): androidx.fragment.app.Fragment? {
    shadowOf(Looper.getMainLooper()).idle()
    return supportFragmentManager.findFragmentById(R.id.main_container)
}

/** Waits for a fragment of that type on top, with its view. */
inline fun <reified T : androidx.fragment.app.Fragment> MainActivity.waitFor(): T {
    waitUntil("a ${T::class.java.simpleName}") { (top() as? T)?.view != null }
    return top() as T
}

/** The newest androidx dialog (the screens that use androidx.appcompat's AlertDialog). */
fun latestCompatDialog(): androidx.appcompat.app.AlertDialog =
    org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** Clicks the view and gives the new dialog that holds the view with that id. */
fun View.opens(id: Int): AlertDialog {
    val before = latestDialog()
    performClick()
    waitUntil("a dialog") { latestDialog()?.let { it !== before && it.isShowing && it.findViewById<View>(id) != null } == true }
    return latestDialog()!!
}

/** Swipes a row of the list as its ItemTouchHelper would. */
fun swipe(list: androidx.recyclerview.widget.RecyclerView, position: Int, direction: Int) {
    val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.first { it is androidx.recyclerview.widget.ItemTouchHelper }
    org.robolectric.util.ReflectionHelpers.getField<androidx.recyclerview.widget.ItemTouchHelper.Callback>(helper, "mCallback")
        .onSwiped(list.findViewHolderForAdapterPosition(position)!!, direction)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Signs the data file's customer in through the back office. */
fun signInCustomer() = answer {
    App.instance.backOffice.loginUser(it, com.google.gson.JsonObject().apply {
        addProperty("email", "cliente@example.com"); addProperty("password", "segredo123"); addProperty("loginType", "custom")
    })
}
