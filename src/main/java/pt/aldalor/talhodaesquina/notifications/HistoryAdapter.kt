/*
 * Shows a list of server notifications as rows in a RecyclerView, backed by a mutable list that
 * the adapter owns. VH inflates one row and fills its texts and image from a notification, looking
 * up linked local content for some types. removeAt and setItems change that list and then tell the
 * RecyclerView what changed, so rows and data stay in step.
 */
package pt.aldalor.talhodaesquina.notifications

import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R

class HistoryAdapter(private val items : MutableList<APIInterface.NotificationObj>) : RecyclerView.Adapter<HistoryAdapter.VH>(){

    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notifications_history_item, parent, false)){

        /**
         * The icon comes from the type: a fixed drawable for info and url, or the first stored
         * image of the linked record for event and popup. A type outside 0–3 leaves whatever image
         * this recycled holder showed before.
         */
        fun bind(item: APIInterface.NotificationObj): Matrix {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.subtitle).text = item.subtitle
            itemView.findViewById<TextView>(R.id.description).text = item.body

            // notification types: 0 info, 1 event, 2 popup, 3 url
            when(item.type){
                0 -> {
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_info_black_24dp)
                }

                1,
                2 -> {

                    // This shadows the notification with the local record that contentID points
                    // to: type 2 reads the info table, and type 1 reads the calendar table.
                    val item = when(item.type){
                        2 -> App.instance.database.infoDao.queryForId(item.contentID)
                        else -> App.instance.database.calendarDao.queryForId(item.contentID)
                    }

                    // A null result means no local row matched contentID, so the placeholder is
                    // shown instead.
                    if(item != null){
                        val image = App.instance.database.lookupFirstImageFor(item)
                        if(image != null)
                            Glide.with(itemView).load(image.sourceLink).apply(RequestOptions().centerCrop()).into(itemView.findViewById<ImageView>(R.id.image))
                        else
                            itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)

                    }else{
                        itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.image_not_found)
                    }
                }

                3 -> {
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_web_black_24dp)
                }
            }

            itemView.findViewById<TextView>(R.id.date).text = System.nanoTime().toString()

            return itemView.findViewById<ImageView>(R.id.image).imageMatrix
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(parent)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * The position must be a valid index. The notify call animates just that one row away instead
     * of rebuilding the whole list.
     */
    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The new entries are copied into the adapter's own list instead of replacing the reference,
     * and every row is then rebound.
     */
    fun setItems(notificationList: MutableList<APIInterface.NotificationObj>) {
        items.clear()
        items.addAll(notificationList)
        notifyDataSetChanged()
    }

    /**
     * The swipe handler uses this to read the notification id before the row is removed.
     */
    fun getItem(position: Int): APIInterface.NotificationObj {
        return items[position]
    }
}
