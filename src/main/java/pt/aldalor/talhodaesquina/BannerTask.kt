/*
 * Runs on the Timer's background thread and posts each banner rotation to the UI thread, where
 * views may change.
 */
package pt.aldalor.talhodaesquina

import android.widget.ImageButton

import java.util.TimerTask

import pt.aldalor.backend.database.tables.Publicity

class BannerTask(val activity: MainActivity, val publicityItems: MutableList<Publicity>, val banner: ImageButton) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(BannerRunnable(this))
    }
}
