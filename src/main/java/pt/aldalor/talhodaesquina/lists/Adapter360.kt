/*
 * Shows a list of Image360Item entries as cards sized from the screen. Each card loads its
 * sourceLink image through Glide and opens the Image360 activity with the item's filePath when
 * tapped. onCreateViewHolder inflates essencial_card and fixes its size, MyViewHolder looks up the
 * child views once, and onBindViewHolder fills them from myDataset and hides the parts of the card
 * it does not use. updateList swaps myDataset for a copy of the given list, and getItemCount reads
 * the same field.
 */
package pt.aldalor.talhodaesquina.lists

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.Image360
import pt.aldalor.talhodaesquina.R

class Adapter360(
    private var myDataset: List<Image360Item>,
    private val theme: String? = App.instance.resources.getString(R.string.essencial)
) : RecyclerView.Adapter<Adapter360.MyViewHolder>() {



    /**
     * Holds the card's child views so binding does not search the layout each time; icon360 and
     * image are nullable results of findViewById, and onBindViewHolder dereferences both with !!.
     */
    class MyViewHolder(
        val view: CardView
    ) :
        RecyclerView.ViewHolder(view) {
        val essencial_title: TextView = view.findViewById(R.id.essencial_title)
        val icon360: ImageView? = view.findViewById(R.id.icon360)
        val name: TextView
        val likes: TextView
        val image: ImageView?

        init {
            name = view.findViewById(R.id.tag_name)
            image = view.findViewById(R.id.tag_image)
            likes = view.findViewById(R.id.likes_main)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val context = parent.context
        val layoutInflater = LayoutInflater.from(context)
        val cardView = layoutInflater.inflate(R.layout.essencial_card, parent, false) as CardView


        val displayMetrics = App.instance.mainActivity.resources.displayMetrics
        val layoutParams: ViewGroup.LayoutParams = cardView.layoutParams
        // Fits three cards into the screen height minus 100 pixels, with integer division dropping
        // the remainder: on a 1920×1080 screen the card is (1920 - 100) / 3 = 606 px tall and 1080
        // - 100 = 980 px wide.
        layoutParams.height = (displayMetrics.heightPixels - 100) / 3
        layoutParams.width = (displayMetrics.widthPixels - 100)
        cardView.layoutParams = layoutParams
        return MyViewHolder(cardView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        holder.image!!.visibility = View.VISIBLE

        holder.icon360!!.visibility = View.VISIBLE

        // The report bar, likes layout and distance view of essencial_card are hidden on every
        // bind, so none of them shows for 360 images.
        val reportBar: LinearLayout = holder.view.findViewById(R.id.report_bar)
        reportBar.visibility = View.GONE

        val productImage = myDataset[position].sourceLink
        // DiskCacheStrategy.ALL keeps the fetched image on disk, and image_not_found is shown
        // while the load is pending.
        Glide.with(holder.image.context).load(productImage)
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(
                    R.drawable.image_not_found
                )
            ).into(
                holder.image
            )

        // A null name yields an empty title rather than the text "null".
        holder.essencial_title.text = myDataset[position].name?.toString() ?: ""

        val likeslayout: LinearLayout = holder.view.findViewById(R.id.likes_layout)
        likeslayout.visibility = View.GONE

        val distance: TextView = holder.view.findViewById(R.id.distance)
        distance.visibility = View.GONE

        // Tapping starts the Image360 activity and passes the item's filePath under the "file"
        // extra key.
        holder.itemView.setOnClickListener {
            val intent =
                Intent(App.instance.mainActivity, Image360::class.java)
            intent.putExtra("file", myDataset[position].filePath)
            holder.view.context.startActivity(intent)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return myDataset.size;
    }

    /**
     * Copies newList into a new ArrayList, so later changes to the caller's list do not reach the
     * adapter; the list is assigned before addAll, but it is the same object, so myDataset still
     * ends up holding every element.
     */
    fun updateList(newList: List<Image360Item>) {
        val list = ArrayList<Image360Item>()
        myDataset = list
        list.addAll(newList)
    }
}
