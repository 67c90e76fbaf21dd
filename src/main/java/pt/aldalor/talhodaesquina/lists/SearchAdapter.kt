/*
 * Lists search results as rows with a title and the item's first image from the local database.
 * Tapping a row closes the dialog and opens the item's detail fragment. Each bind looks up the
 * image through App.instance.database and either loads its URL with Glide or shows the not-found
 * drawable directly. updateList replaces the backing list with a fresh copy of the new results.
 */
package pt.aldalor.talhodaesquina.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

/**
 * alert may be null when the adapter is built, but a row click dereferences it with !!, so clicks
 * need a non-null dialog.
 */
class SearchAdapter(
    private var myDataset:  List<InfoItem>,
    private val alert: AlertDialog?
): RecyclerView.Adapter<SearchAdapter.MyViewHolder?>()  {
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val search_item_title = view.findViewById<TextView>(R.id.search_item_title)
        val search_item_img = view.findViewById<ImageView>(R.id.search_item_img)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val adapterLayout: LinearLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_item, parent, false) as LinearLayout

        return MyViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Set on every bind, so the image shows whatever state the recycled view was left in.
        holder.search_item_img!!.visibility =
            View.VISIBLE

        // With no image found, the not-found picture replaces the recycled row's one.
        val image = App.instance.database.lookupFirstImageFor(myDataset[position])

        if(image != null) {
            val imageUrl = image.url
            Glide.with(holder.search_item_img.context)
                .load(imageUrl)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.search_item_img)
        } else {
            // clear cancels any load still pending on the recycled view, so it cannot finish later
            // and overwrite the drawable set below.
            Glide.with(holder.search_item_img.context).clear(holder.search_item_img)
            holder.search_item_img.setImageResource(R.drawable.image_not_found)
        }
        holder.search_item_title.text = myDataset[position].title

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The result must really be an Item for the cast to work. The category has its
                // underscores replaced by spaces, so "carne_de_vaca" is passed on as "carne de
                // vaca".
                alert!!.dismiss()
                Utils.startDetailFragment(
                    App.instance.mainActivity,
                    myDataset[position] as Item,
                    (myDataset[position].category).replace("_", " ")
                )
            }
        })
    }

    override fun getItemCount(): Int {
        return myDataset.size;
    }

    /**
     * A new ArrayList is filled from newList, so later changes to the caller's list do not reach
     * the adapter. Filling it after the assignment is fine because myDataset already points to the
     * same object.
     */
    fun updateList(newList: List<InfoItem>) {
        val list = ArrayList<InfoItem>()
        myDataset = list
        list.addAll(newList)
    }
}
