/*
 * Shows a fixed list of ProductCategory items as mood_card rows in a RecyclerView. Each bind sets
 * the title and description, resets two gradient backgrounds and loads the category image with
 * Glide. A tap routes three special category keys to a category list screen and sends every other
 * key to a filtered product list. The dataset is set only in the constructor.
 */
package pt.aldalor.talhodaesquina.lists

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

import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

class MoodAdapter(private val myDataset: List<ProductCategory>) : RecyclerView.Adapter<MoodAdapter.MyViewHolder>() {

    class MyViewHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tag_name)
        val subtitle: TextView = view.findViewById(R.id.tag_name_subtitle)
        /**
         * The image and gradient views are looked up inside the mood_view CardView, not across the
         * whole row layout.
         */
        val image: ImageView = view.findViewById<CardView>(R.id.mood_view).findViewById(R.id.tag_image)
        val gradient: View = view.findViewById<CardView>(R.id.mood_view).findViewById(R.id.gradient)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.mood_card, parent, false) as LinearLayout
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.name.text = myDataset[position].title
        holder.subtitle.text = myDataset[position].description

        // Both backgrounds are set on every bind. The image view's gradient sits behind the loaded
        // picture, and the separate gradient view carries the detail-view gradient.
        holder.image.setBackgroundResource(R.drawable.gradient)
        holder.gradient.setBackgroundResource(R.drawable.detailview_gradient)

        val productImage = myDataset[position].image
        // A null image loads the not-found drawable, so a recycled row never keeps the previous
        // category's picture.
        if (productImage != null) {
            val image_url = productImage.url
            Glide.with(holder.image.context)
                    .load(image_url)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found))
                    .into(holder.image)
        } else {
            Glide.with(holder.image.context).load(R.drawable.image_not_found).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.image_not_found)).into(holder.image)
        }

        holder.itemView.setOnClickListener {
            // Keys MENU, PRATOSDODIA and OUTROS open the category list with the title, key and id.
            // Any other key, including null, opens the filtered list with only the title and id.
            if (myDataset[position].key == "MENU" || myDataset[position].key == "PRATOSDODIA" || myDataset[position].key == "OUTROS") {
                Utils.startCategoryListFragment(App.instance.mainActivity, myDataset[position].title, myDataset[position].key, myDataset[position].id)
            } else {
                Utils.startFilteredListFragment(App.instance.mainActivity, myDataset[position].title, myDataset[position].id)
            }
        }
    }

    override fun getItemCount() = myDataset.size
}
