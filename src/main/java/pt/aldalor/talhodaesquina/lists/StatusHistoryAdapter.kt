package pt.aldalor.talhodaesquina.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R

/**
 * Shows one row per StatusHistory entry, bound by position, so the row count always equals the
 * list size.
 */
class StatusHistoryAdapter(private val myDataset: List<StatusHistory>) :
    RecyclerView.Adapter<StatusHistoryAdapter.MyViewHolder>() {

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val statushistory_date: TextView = view.findViewById(R.id.date)
        val statushistory_hours: TextView = view.findViewById(R.id.hours)
        val statushistory_status: TextView = view.findViewById(R.id.status)
        val statushistory_notes: TextView = view.findViewById(R.id.notas)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.statushistory_item, parent, false) as LinearLayout
        return MyViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val statusHistory = myDataset[position]

        statusHistory.getCreatedAt()

        // createdAt holds three space-separated parts: date, month/day word and hours
        var date: List<String>
        // Any createdAt with fewer than three space-separated parts makes the indexing below
        // throw. For "1 abc 2" the date view gets "1 Abc" and the hours view gets "2".
        date = statusHistory.getCreatedAt().split(" ")

        // Only the first letter of the second part is uppercased, using the device locale. An
        // empty second part throws here.
        holder.statushistory_date.setText(date[0] + " "+ date[1].substring(0,1).uppercase(Locale.getDefault())+date[1].substring(1))
        holder.statushistory_hours.setText(date[2])
        // Status codes are matched by value, not by order. Any code outside 0..6 shows
        // delivery_unknown.
        holder.statushistory_status.setText(when(statusHistory.newStatus){
            0 -> App.instance.mainActivity.getString(R.string.delivery_pending)
            1 -> App.instance.mainActivity.getString(R.string.delivery_pending_preparation)
            5 -> App.instance.mainActivity.getString(R.string.delivery_payment_rejected)
            6 -> App.instance.mainActivity.getString(R.string.delivery_canceled)
            2 -> App.instance.mainActivity.getString(R.string.delivery_in_preparation)
            3 -> App.instance.mainActivity.getString(R.string.delivery_in_transit)
            4 -> App.instance.mainActivity.getString(R.string.delivery_delivered)
            else -> App.instance.mainActivity.getString(R.string.delivery_unknown)
        })
        holder.statushistory_notes.setText(statusHistory.description)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return myDataset.size
    }
}
