/*
 * Lists the user's saved addresses inside an AlertDialog and lets a tap pick one. Each row shows
 * the friendly name, street, postal code and city, and the primary marker and out-of-range notice
 * are switched per item. Choosing a row stores the address as mainActivity.selectedAddress, closes
 * the dialog passed to the constructor and rebuilds the cart.
 */
package pt.aldalor.talhodaesquina.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.database.tables.Address
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R

class AddressAdapter(
    private var myDataset: List<Address>,
    private var alert: AlertDialog
) : RecyclerView.Adapter<AddressAdapter.MyViewHolder>() {
    /**
     * Looks up the address_item child views once per inflated row, so binding only sets text and
     * visibility.
     */
    class MyViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        val address_id: TextView
        val address_street: TextView
        val address_postal_code: TextView
        val address_district: TextView
        val primaryCheckmark: ImageView
        val address_container: RelativeLayout
        val outofrange: TextView
        val primary_address_label: TextView

        init {
            address_id = view.findViewById(R.id.address_id)
            address_street = view.findViewById(R.id.address_street)
            address_postal_code = view.findViewById(R.id.address_postal_code)
            address_district = view.findViewById(R.id.address_district)
            primaryCheckmark = view.findViewById(R.id.primary_address_checkmark)
            address_container = view.findViewById(R.id.address_container)
            outofrange = view.findViewById(R.id.address_out_of_range)
            primary_address_label = view.findViewById(R.id.primary_address_label)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        // create a new view
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.address_item, parent, false) as LinearLayout

        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onBindViewHolder(
        holder: MyViewHolder,
        position: Int
    ) {
        val item: Address = myDataset[position]

        // - replace the contents of the view with that element
        holder.address_id.text = item.friendlyName
        holder.address_street.text = item.streetAddress
        holder.address_postal_code.text = item.postalCode
        holder.address_district.text = item.city

        // Both branches set visibility explicitly because recycled holders keep the state of the
        // address they last showed; without the else, a non-primary address could keep a checkmark
        // and label.
        if (item.isPrimary) {
            holder.primaryCheckmark.visibility = View.VISIBLE
            holder.primary_address_label.visibility = View.VISIBLE
        } else {
            holder.primaryCheckmark.visibility = View.GONE
            holder.primary_address_label.visibility = View.GONE
        }

        // isDeliveryOutOfRange decides whether the out-of-range warning appears; the else branch
        // clears it for reused rows.
        if(item.isDeliveryOutOfRange()){
            holder.outofrange.visibility = View.VISIBLE
        } else {
            holder.outofrange.visibility = View.GONE
        }

        // The listener captures item, so it acts on the address bound at this moment; the cart
        // refresh runs only after the new selection is stored and the dialog is dismissed.
        holder.address_container.setOnClickListener {
            App.instance.mainActivity.selectedAddress = item
            alert.dismiss()
            //Refresh cart.
            App.instance.mainActivity.setUpCarrinhoCompras()
        }
    }
}
