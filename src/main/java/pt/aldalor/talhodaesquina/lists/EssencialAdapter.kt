/*
 * Shows a list of Product items as essencial_card CardViews in a RecyclerView. Each bind loads the
 * first product image with Glide, shows the category title row only when that title is set, and
 * fills in the name and a per-unit price. Tapping a card opens the detail screen with that product
 * and the adapter's theme. In vertical mode each card is sized from the main activity's screen
 * metrics. getItemCount and every bind read myDataset, which updateList replaces.
 */
package pt.aldalor.talhodaesquina.lists

import android.util.DisplayMetrics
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

import pt.aldalor.backend.database.tables.Product
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

/**
 * theme defaults to the essencial string resource, read when the adapter is built, and is passed
 * unchanged to the detail screen; vertical switches on screen-relative card sizing.
 */
class EssencialAdapter(private var myDataset: List<Product>, private val theme: String? = App.instance.resources.getString(R.string.essencial), private val vertical: Boolean = false) : RecyclerView.Adapter<EssencialAdapter.MyViewHolder>() {

    class MyViewHolder(val view: CardView) : RecyclerView.ViewHolder(view) {
        val card_title: LinearLayout = view.findViewById(R.id.card_title)
        val essencial_title: TextView = view.findViewById(R.id.essencial_title)
        val essencial_subtitle: TextView = view.findViewById(R.id.essencial_subtitle)
        val essencial_price: TextView = view.findViewById(R.id.essencial_price)
        val name: TextView = view.findViewById(R.id.tag_name)
        val image: ImageView = view.findViewById(R.id.tag_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.essencial_card, parent, false) as CardView
        if (vertical) {
            val metrics: DisplayMetrics = App.instance.mainActivity
                    .resources.displayMetrics
            val params: ViewGroup.LayoutParams = v.layoutParams
            // For example, a 1900 px tall, 1080 px wide screen gives cards (1900-100)/3 = 600 px
            // high and 1080-100 = 980 px wide.
            params.height = (metrics.heightPixels - 100) / 3
            params.width = metrics.widthPixels - 100
            v.layoutParams = params
        }
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.image.visibility = View.VISIBLE
        val productImage = myDataset[position].images
        // Only the first image URL is used. A null or empty list loads the not-found drawable
        // directly, so a recycled card is still given a new image on every bind.
        if (productImage != null && productImage.size > 0) {
            val image_url = myDataset[position].images[0].url
            Glide.with(holder.image.context).load(image_url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.image)
        } else {
            Glide.with(holder.image.context).load(R.drawable.image_not_found).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.image)
        }
        // An empty or null category title hides the whole title row with GONE, so the row takes no
        // space.
        if (myDataset[position].productCategory.title != "" && myDataset[position].productCategory.title != null) {
            holder.card_title.visibility = View.VISIBLE
            holder.essencial_title.text = myDataset[position].productCategory.title
        } else {
            holder.card_title.visibility = View.GONE
        }
        holder.essencial_subtitle.text = myDataset[position].name
        // The price is interpolated as-is with a "€/un" suffix, e.g. 2.5 becomes "2.5€/un".
        holder.essencial_price.text = "${myDataset[position].price}€/un"
        holder.itemView.setOnClickListener { Utils.startDetailFragment(App.instance.mainActivity, myDataset[position], theme) }
    }

    override fun getItemCount() = myDataset.size

    fun updateList(newList: List<Product>) {
        // Stores a copy, so later changes to the caller's list do not reach the adapter.
        myDataset = ArrayList(newList)
    }
}
