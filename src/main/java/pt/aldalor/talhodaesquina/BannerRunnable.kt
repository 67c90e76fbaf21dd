/*
 * Shows one publicity banner per run and rotates through publicityItems using two preference ints:
 * ID_LISTA is the current index and WEIGHT_CONTROL counts shows of that entry. Each show and each
 * click bumps a counter on the Publicity row and saves it through publicityDao.
 */
package pt.aldalor.talhodaesquina

import android.content.Intent
import android.net.Uri
import android.view.View

class BannerRunnable(private val task: BannerTask) : Runnable {
    override fun run() {

        if (!task.activity.isFinishing) {
            val id_list = task.activity.preferences.getInt("ID_LISTA", 0)

            // Requires a non-empty list and a stored index that is still in range.
            val item = task.publicityItems[id_list]

            Utils.fillPublicity(task.activity, task.banner, item, false)

            item.numberOfPrints += 1
            App.instance.database.publicityDao.createOrUpdate(item)

            val editor = task.activity.preferences.edit()
            // apply() updates the in-memory preferences at once, so the check below reads this
            // increment.
            editor.putInt("WEIGHT_CONTROL", task.activity.preferences.getInt("WEIGHT_CONTROL", 0)+1)
            editor.apply()
            // Move on to the next banner once the current one has been shown "weight" times
            if (item.weight <= 1 || task.activity.preferences.getInt("WEIGHT_CONTROL", 0) >= item.weight) {
                if (id_list + 1 < task.publicityItems.size) {
                    val indexEditor = task.activity.preferences.edit()
                    indexEditor.putInt("ID_LISTA", id_list + 1)
                    indexEditor.putInt("WEIGHT_CONTROL", 0)
                    indexEditor.apply()
                } else {
                    val indexEditor = task.activity.preferences.edit()
                    indexEditor.putInt("ID_LISTA", 0)
                    indexEditor.putInt("WEIGHT_CONTROL", 0)
                    indexEditor.apply()
                }
            }

            // The listener is replaced on each run, so clicks count against the banner shown most
            // recently.
            task.banner.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Any failure, such as no app to handle the link, is printed and otherwise
                    // ignored.
                    try {

                        item.numberOfClicks += 1
                        App.instance.database.publicityDao.createOrUpdate(item)

                        if (Utils.canOpenLink(item.url)) {

                            var url = item.url
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://$url"

                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse(url)
                            task.activity.startActivity(i)

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }
    }
}
