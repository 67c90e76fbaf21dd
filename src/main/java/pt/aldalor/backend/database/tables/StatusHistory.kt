package pt.aldalor.backend.database.tables

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class StatusHistory {
    @SerializedName("id")
    private var id: Int = 0
    @SerializedName("description")
    lateinit var description: String
        private set
    @SerializedName("oldStatus")
    var oldStatus: Int = -1
        private set
    @SerializedName("newStatus")
    var newStatus: Int = -1
        private set
    @SerializedName("createdAt")
    private lateinit var createdAt: String

    /**
     * Returns the creation date formatted for display in Portuguese.
     */
    fun getCreatedAt(): String {
        // The pattern must match createdAt exactly, milliseconds included, or parse throws
        // ParseException; the 'Z' text marks UTC, so the time is shown in the device's zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = sdf.parse(createdAt)!!
        val pt = Locale("pt", "PT")
        // The result drops the year and shows the full Portuguese month name.
        val formatter = SimpleDateFormat("dd MMMM HH:mm", pt)
        return formatter.format(date)
    }
}
