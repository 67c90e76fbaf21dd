/*
 * Supplies product category cards to a BaseAdapter-based list view. getView inflates a mood_card
 * for each position, fills in the title, description, gradient and Glide-loaded image from the
 * category, and wires the tap. Categories keyed MENU or PRATOSDODIA open a category list with
 * their key and id, and every other category opens a filtered list that uses the category id as
 * the tag. getItemId reports the category's getId().
 */
package pt.aldalor.talhodaesquina.lists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

class CategoryListAdapter(
    private val context: Context,
    private val myDataset: List<ProductCategory>,
) : BaseAdapter() {

    override fun getCount(): Int {
        return myDataset.size
    }

    override fun getItem(i: Int): Any {
        return myDataset[i]
    }

    /**
     * Row ids come from the category's getId() widened to Long.
     */
    override fun getItemId(i: Int): Long {
        return myDataset[i].getId().toLong()
    }

    override fun getView(
        i: Int,
        view: View?,
        viewGroup: ViewGroup?
    ): View {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Each call inflates a fresh mood_card, so every row gets its own views and its own click
        // listener.
        val listView: View = inflater.inflate(R.layout.mood_card, null)
        // These ids come from pt.aldalor.talho_da_esquina.R rather than this package's R, but they
        // must still name views inside mood_card.
        val tag_name: TextView = listView.findViewById(pt.aldalor.talho_da_esquina.R.id.tag_name)
        val tag_name_subtitle: TextView = listView.findViewById(pt.aldalor.talho_da_esquina.R.id.tag_name_subtitle)
        val tag_image: ImageView = listView.findViewById(pt.aldalor.talho_da_esquina.R.id.tag_image)
        val gradient: View = listView.findViewById(pt.aldalor.talho_da_esquina.R.id.gradient)
        val moodItemHolder: LinearLayout = listView.findViewById(R.id.mood_container)
        tag_name.text = myDataset[i].title
        tag_name_subtitle.text = myDataset[i].description
        gradient.setBackgroundResource(R.drawable.detailview_gradient)

        // show "not found" picture if the server doesnt have an image for the tag
            val catImage = myDataset[i].image
            if (tag_image != null) {
                // Glide is bound to the adapter's context; DiskCacheStrategy.ALL keeps images on
                // disk, and image_not_found shows until the category image URL loads.
                val requestManager = Glide.with(context)
                requestManager
                    .load(catImage.url)
                    .apply(
                        RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.image_not_found)
                    )
                    .into(tag_image)
            }

        //lógica do onclick do mood
        moodItemHolder.setOnClickListener {
            //mostra tags que matcham
            if (myDataset[i].key != "MENU" && myDataset[i].key != "PRATOSDODIA"
            ) {
                // The key check is an exact, case-sensitive match, so any key other than "MENU" or
                // "PRATOSDODIA" lands here and opens a filtered list titled with the category and
                // filtered by its id.
                val title = myDataset[i].title
                val tag = myDataset[i].id
                Utils.startFilteredListFragment(App.instance.mainActivity, title, tag)
            } else {
                // MENU and PRATOSDODIA open a category list instead, which receives the category
                // key along with the title and id.
                Utils.startCategoryListFragment(App.instance.mainActivity, myDataset[i].title, myDataset[i].key, myDataset[i].id)
            }
        }
        return listView
    }
}
