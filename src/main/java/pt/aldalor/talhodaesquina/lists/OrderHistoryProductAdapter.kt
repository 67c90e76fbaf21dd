/*
 * Shows the products of a single order as rows of quantity, name and line total, taken straight
 * from the given Product list, with no click handling.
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
import pt.aldalor.talhodaesquina.R

class OrderHistoryProductAdapter(
    private var myDataset: List<Product>,
    private var alert: AlertDialog
) : RecyclerView.Adapter<OrderHistoryProductAdapter.MyViewHolder?>() {
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val product_n = view.findViewById<TextView>(R.id.product_n)
        val product_name = view.findViewById<TextView>(R.id.product_name)
        val product_total_price = view.findViewById<TextView>(R.id.product_total_price)
        val container = view.findViewById<RelativeLayout>(R.id.orders)
    }

    /**
     * The layout's root must be a RelativeLayout for the cast to succeed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val adapterLayout: RelativeLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.order_item, parent, false) as RelativeLayout

        return MyViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.product_n.text = myDataset[position].quantity.toString()
        holder.product_name.text = myDataset[position].name
        // The line total is quantity times unit price with a euro sign, for example 3 at 2.5 gives
        // "7.5€". The digits follow the number's own string form, not currency rounding.
        holder.product_total_price.text = (myDataset[position].quantity * myDataset[position].price).toString() + "€"
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }
}
