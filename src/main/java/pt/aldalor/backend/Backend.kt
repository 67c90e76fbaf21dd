/*
 * Wraps an Android Context and SharedPreferences to hand out shared services: a BackOffice built
 * from this instance at construction, and a database helper that DBHelper.getHelper returns on
 * every read of the property. It also turns month numbers into month names from string resources
 * and reads the installed app's version code.
 */
package pt.aldalor.backend

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

class Backend(@Suppress("MemberVisibilityCanPrivate") val context: Context, @Suppress("MemberVisibilityCanPrivate") val preferences: SharedPreferences) {
    @Suppress("MemberVisibilityCanPrivate")
    val backOffice = BackOffice(this)

    val database: DBHelper
        get() = DBHelper.getHelper(context, preferences)

    /**
     * Only 1 to 12 map to a month name, so 1 gives the janeiro string; any other value, such as 0
     * or 13, gives an empty string.
     */
    fun getMonth(month: Int): String {
        return when (month) {
            1 -> context.resources.getString(R.string.janeiro)
            2 -> context.resources.getString(R.string.fevereiro)
            3 -> context.resources.getString(R.string.marco)
            4 -> context.resources.getString(R.string.abril)
            5 -> context.resources.getString(R.string.maio)
            6 -> context.resources.getString(R.string.junho)
            7 -> context.resources.getString(R.string.julho)
            8 -> context.resources.getString(R.string.agosto)
            9 -> context.resources.getString(R.string.setembro)
            10 -> context.resources.getString(R.string.outubro)
            11 -> context.resources.getString(R.string.novembro)
            12 -> context.resources.getString(R.string.dezembro)
            else -> ""
        }
    }

    fun getVersionCode(): Int {
        // Stays 1 when the package lookup fails.
        var versionCode = 1
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionCode
    }

    companion object {

        /**
         * Meters to Miles conversion value
         */
        var METERS_TO_MILES: Int = 1600
            private set
    }
}
