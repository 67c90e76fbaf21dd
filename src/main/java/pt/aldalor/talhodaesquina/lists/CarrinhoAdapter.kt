/*
 * Shows cart lines inside an AlertDialog, each line a Pair of quantity and Product. Each row shows
 * the quantity, the product name and the line total. Tapping a row closes the dialog and opens the
 * product's detail fragment.
 */
package pt.aldalor.talhodaesquina.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.database.tables.Product
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

class CarrinhoAdapter(
    private var myDataset: List<Pair<Int, Product>>,
    private var alert: AlertDialog
) : RecyclerView.Adapter<CarrinhoAdapter.MyViewHolder>() {
    class MyViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        val product_n: TextView
        val product_name: TextView
        val product_total_price: TextView
        val container: RelativeLayout

        init {
            product_n = view.findViewById(R.id.product_n)
            product_name = view.findViewById(R.id.product_name)
            product_total_price = view.findViewById(R.id.product_total_price)
            container = view.findViewById(R.id.orders)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        // create a new view
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_item, parent, false) as RelativeLayout

        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        // first is the quantity and second the product, as the bindings below read them.
        val item: Pair<Int, Product> = myDataset[position]

        // - replace the contents of the view with that element
        holder.product_n.text = item.first.toString()
        holder.product_name.text = item.second.name

        // The line total is quantity times unit price, followed by a euro sign: quantity 3 at
        // price 2.5 shows "7.5€", with no rounding or currency formatting.
        holder.product_total_price.text =
            (item.first.toFloat() * item.second.price).toString() + "€"
        // Closes the dialog first and then opens the detail fragment for the tapped product,
        // titled with its name.
        holder.container.setOnClickListener {
            alert.dismiss()
            Utils.startDetailFragment(App.instance.mainActivity, item.second, item.second.name)
        }
    }
}
