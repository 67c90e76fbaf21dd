/*
 * Binds a list of Order rows into a RecyclerView, showing each order's creation date, its first
 * product's name and thumbnail, a status label and the total. Each row's button either puts the
 * order's products back into the shared cart in MainMenu.orderList (for status 4 or higher when
 * every product is active) or opens the order's status history, and tapping the row itself always
 * opens the history. Both actions call App.instance.backOffice asynchronously behind a progress
 * dialog and do their work in the Listener callback. The history path dismisses the adapter's
 * alert before creating CreateOrderHistoryDetailDialog. The reorder path saves the cart as JSON,
 * with its subtotal, in preferences.
 */
package pt.aldalor.talhodaesquina.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils
import pt.aldalor.talhodaesquina.lists.small_rows_list.CreateOrderHistoryDetailDialog
import pt.aldalor.talhodaesquina.main_menu.MainMenu

/**
 * myDataset holds the orders shown, one per row; alert is the dialog that is dismissed just before
 * an order's history dialog is created.
 */
class OrderHistoryAdapter(
    private var myDataset: List<Order>,
    private var alert: AlertDialog
) : RecyclerView.Adapter<OrderHistoryAdapter.MyViewHolder?>() {
    /**
     * Holds every view lookup for one inflated row, so a bind does not search the view tree again.
     */
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val orderhistory_date: TextView = view.findViewById<TextView>(R.id.orderhistory_date)
        val orderhistory_first_product_title: TextView = view.findViewById<TextView>(R.id.first_product_title)
        val orderhistory_first_product_img: ImageView = view.findViewById<ImageView>(R.id.first_product_img)
        val orderhistory_status: TextView = view.findViewById<TextView>(R.id.orderhistory_status)
        val orderhistory_btn: TextView = view.findViewById<TextView>(R.id.orderhistory_btn)
        val orderhistory_total: TextView = view.findViewById<TextView>(R.id.orderhistory_total)
        val order_container: RelativeLayout = view.findViewById(R.id.orders)

    }

    /**
     * The cast needs orderhistory_item to have a RelativeLayout as its root, otherwise it throws
     * ClassCastException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // create a new view
        val adapterLayout: RelativeLayout =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.orderhistory_item, parent, false) as RelativeLayout

        return MyViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The row stands for the whole order through its first product, so each order needs at
        // least one product.
        val thumbnailUrl = myDataset[position].products[0].thumbnailUrl

        holder.orderhistory_date.text = myDataset[position].createdAt
        holder.orderhistory_first_product_title.text = myDataset[position].products[0].name

        // An empty URL still goes through Glide, but loads the not-found drawable, so any earlier
        // request on the recycled ImageView is replaced.
        if (thumbnailUrl.isNotEmpty()) {
            Glide.with(holder.orderhistory_first_product_img.context)
                .load(thumbnailUrl)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.orderhistory_first_product_img)
        } else
            Glide.with(holder.orderhistory_first_product_img.context)
                .load(R.drawable.image_not_found)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_not_found)
                )
                .into(holder.orderhistory_first_product_img)

        // Maps the numeric status to a label, for example 3 shows delivery_in_transit, and any
        // code outside 0 to 6 shows delivery_unknown.
        val status =
            when (myDataset[position].status) {
                0 -> App.instance.mainActivity.getString(R.string.delivery_pending)
                1 -> App.instance.mainActivity.getString(R.string.delivery_pending_preparation)
                2 -> App.instance.mainActivity.getString(R.string.delivery_in_preparation)
                3 -> App.instance.mainActivity.getString(R.string.delivery_in_transit)
                4 -> App.instance.mainActivity.getString(R.string.delivery_delivered)
                5 -> App.instance.mainActivity.getString(R.string.delivery_payment_rejected)
                6 -> App.instance.mainActivity.getString(R.string.delivery_canceled)
                else -> App.instance.mainActivity.getString(R.string.delivery_unknown)
            }
        holder.orderhistory_status.text = status

        // The total is shown as a Float with a euro sign, so a total of 12 appears as "12.0€" and
        // not as a fixed two-decimal amount.
        holder.orderhistory_total.text = myDataset[position].total.toFloat().toString() + "€"

        // True only when every product in the order is still active, so one inactive product turns
        // the row to the tracking button.
        val active =    myDataset[position].products.all { product ->
                product.isActive
            }

        // Codes 4 and above (delivered, payment rejected, canceled and any higher code) take the
        // gray reorder style. Both branches set the background, text colour and text, so a
        // recycled row never keeps the other branch's look.
        if (myDataset[position].status >= 4 && active) {
            holder.orderhistory_btn.background =  (App.instance.mainActivity.getDrawable(R.drawable.gray_background))
            holder.orderhistory_btn.setTextColor(App.instance.mainActivity.resources.getColor(R.color.black))
            holder.orderhistory_btn.text = App.instance.mainActivity.getString(R.string.order_again)

            holder.orderhistory_btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val progressDialog = Utils.progressDialog(App.instance.mainActivity)
                    progressDialog.show()
                    // Fetches the order's products again from the backend. Only a List response is
                    // handled, and any other response just closes the progress dialog.
                    App.instance.backOffice.getOrderProducts(
                        myDataset[position].id,
                        object : Listener<Any?> {
                            override fun onResponse(response: Any?) {
                                progressDialog.dismiss()

                                if (response is List<*>) {
                                    val productList: List<Product> = response as List<Product>

                                    // For each product in the stored order, the matching fetched
                                    // product is the one with the same id. Example: the cart holds
                                    // (2, X) and the order has X with quantity 3, so (2, X) is
                                    // removed and (5, X) is added at the end of the cart. Without
                                    // a match, (3, fetched X) is appended instead.
                                    myDataset[position].products.forEach { product ->
                                        var addNewList = true

                                        val currentlist =    productList.filter { p ->
                                                product.id == p.id
                                            }

                                        // iterate over a copy, the cart is modified inside the loop
                                        MainMenu.orderList.toList().forEach { pair ->

                                            if (pair.second.id == currentlist[0].id) {
                                                // Any cart entry with this id marks the product as
                                                // merged, so no new pair is appended for it below.
                                                addNewList = false

                                                val newCount = product.quantity + pair.first
                                                // The merged pair keeps the product object already
                                                // in the cart, not the freshly fetched one.
                                                val oldProduct = pair.second

                                                MainMenu.orderList.remove(pair)

                                                MainMenu.orderList.add(
                                                    Pair(
                                                        newCount,
                                                        oldProduct
                                                    )
                                                )
                                            }
                                        }
                                        if (addNewList)
                                            // The new pair uses the quantity from the past order
                                            // and the product from the backend response.
                                            MainMenu.orderList.add(Pair(product.quantity, currentlist[0]))

                                        // The subtotal uses the old order's quantity and the
                                        // fetched product's price, as the cart holds that product.
                                        MainMenu.subtotalPrice += (product.quantity.toFloat() * currentlist[0].price)
                                    }

                                    // Saved only after every product is merged, so the stored
                                    // "shoppingList" and "shoppingList_subtotal" match
                                    // MainMenu.orderList and subtotalPrice. apply() writes in the
                                    // background.
                                    val orderListText = Gson().toJson(MainMenu.orderList)
                                    val shoppingListEdit = App.instance.preferences.edit()
                                    shoppingListEdit.putString(
                                        "shoppingList",
                                        orderListText
                                    )
                                    shoppingListEdit.putFloat(
                                        "shoppingList_subtotal",
                                        MainMenu.subtotalPrice
                                    )
                                    shoppingListEdit.apply()

                                    Toast.makeText(
                                        App.instance.mainActivity,
                                        App.instance.mainActivity.getString(R.string.order_added),
                                        Toast.LENGTH_SHORT
                                    ).show()

                                }
                            }

                        })

                }
            })
        } else {
            // Orders below status 4, or with an inactive product, get the green tracking button
            // instead.
            holder.orderhistory_btn.background =  (App.instance.mainActivity.getDrawable(R.drawable.green_background))
            holder.orderhistory_btn.setTextColor(App.instance.mainActivity.resources.getColor(R.color.white))
            holder.orderhistory_btn.text = App.instance.mainActivity.getString(R.string.order_acompanhar)

            holder.orderhistory_btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    accessHistoryDialog(myDataset[position])
                }
            })
        }

        // The whole row opens the history for every status, including rows whose button reorders.
        holder.order_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                accessHistoryDialog(myDataset[position])
            }
        })
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    /**
     * The parameter is a single Order and shadows the adapter's list field. On a List response,
     * the alert is closed and the detail dialog is built from the order and its StatusHistory
     * entries. Any other response only closes the progress dialog.
     */
    private fun accessHistoryDialog(myDataset: Order){
        val progressDialog = Utils.progressDialog(App.instance.mainActivity)
        progressDialog.show()
        App.instance.backOffice.getOrderHistory(
            myDataset.id,
            object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    progressDialog.dismiss()

                    if (response is List<*>) {
                        val list = response as List<StatusHistory>
                        alert.dismiss()
                        CreateOrderHistoryDetailDialog(
                            myDataset,
                            list
                        )
                    }
                }
            })
    }
}
