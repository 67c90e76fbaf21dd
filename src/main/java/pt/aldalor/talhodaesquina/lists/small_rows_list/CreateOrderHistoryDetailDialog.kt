/*
 * Shows a dialog with one order's details: its products, reference, dates, payment and delivery
 * labels, notes, price breakdown and status history. All the work runs in the init block, so
 * constructing an instance inflates orderhistorydetail_layout, fills it from the given Order and
 * StatusHistory list, sizes the window and shows it. Two RecyclerViews are filled, one by
 * OrderHistoryProductAdapter from order.products and one by StatusHistoryAdapter. However the
 * dialog is dismissed, it then constructs CreateOrderHistoryDialog, so the user returns to the
 * order list.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.lists.OrderHistoryProductAdapter
import pt.aldalor.talhodaesquina.lists.StatusHistoryAdapter
import pt.aldalor.talhodaesquina.main_menu.More

/**
 * Offers nothing to call; creating the object is what opens the dialog, and every view, string and
 * colour comes from App.instance.mainActivity.
 */
class CreateOrderHistoryDetailDialog(val order: Order, val statusHistory: List<StatusHistory>) {
    init {
        val layoutInflater = App.instance.mainActivity.layoutInflater
        val rootView = layoutInflater.inflate(R.layout.orderhistorydetail_layout, null)

        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(rootView)
        val dialog = builder.create()
        rootView.findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dialog.dismiss()
        }

        //Block to implement ProductAdapter
        run {
            val orderInitialLayoutManager = LinearLayoutManager(App.instance.mainActivity)
            val orderLayoutManager = LinearLayoutManager(App.instance.mainActivity, RecyclerView.VERTICAL, false)
            val orderHistoryProductAdapter = OrderHistoryProductAdapter(order.products, dialog)

            val orderList = rootView.findViewById<RecyclerView>(R.id.order_container)
            orderList.setHasFixedSize(true)
            //configure to receive OrderObject
            orderList.layoutManager = orderInitialLayoutManager
            orderList.adapter = orderHistoryProductAdapter
            //reset layout
            orderList.layoutManager = orderLayoutManager
            orderList.addItemDecoration(DividerItemDecoration(App.instance.mainActivity, DividerItemDecoration.VERTICAL))
        }

        // The title is the first product's name, so order.products needs at least one item or this
        // indexing throws.
        rootView.findViewById<TextView>(R.id.title).text = order.products[0].name

        val number_value = App.instance.preferences.getString("PARAMS_WHATSAPPNUMBER","")!!
        // An absent key yields the empty default, which hides the WhatsApp icon instead of giving
        // it a click handler.
        if (number_value != ""){
            rootView.findViewById<ImageView>(R.id.whatsapp).setOnClickListener {
                // The stored number goes into the query as it is, and the link opens through an
                // ACTION_VIEW intent.
                val url = "https://api.whatsapp.com/send?phone=$number_value"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                ContextCompat.startActivity(App.instance.mainActivity, i, null)
            }
        }else{
            rootView.findViewById<ImageView>(R.id.whatsapp).visibility = View.GONE
        }
        rootView.findViewById<TextView>(R.id.reference).text = order.transactionId
        rootView.findViewById<TextView>(R.id.orderdate).text = order.createdAt
        // paymentType 0 maps to R.string.paypal; any other value maps to R.string.stripe.
        rootView.findViewById<TextView>(R.id.payment).text = if (order.paymentType == 0) App.instance.mainActivity.resources.getString(R.string.paypal) else App.instance.mainActivity.resources.getString(R.string.stripe)
        // deliveryMethod 0 maps to R.string.delivery_domicilio; any other value maps to
        // R.string.delivery_balcao.
        rootView.findViewById<TextView>(R.id.type).text = if (order.deliveryMethod == 0) App.instance.mainActivity.resources.getString(R.string.delivery_domicilio) else App.instance.mainActivity.resources.getString(R.string.delivery_balcao)
        rootView.findViewById<TextView>(R.id.lastupdate).text = order.lastUpdateAt
        rootView.findViewById<TextView>(R.id.notes).text = if (order.notes == "") "N/A" else order.notes
        // Subtotal is total minus delivery fee, made absolute: total 12.5 with fee 2.5 gives
        // 10.0€, and a fee above the total still shows a positive figure.
        rootView.findViewById<TextView>(R.id.subtotal_price).text = abs(order.total.toFloat() - (order.deliveryFee)).toString() + "€"
        rootView.findViewById<TextView>(R.id.delivery_fee_price).text = (order.deliveryFee).toString() + "€"
        rootView.findViewById<TextView>(R.id.total_price).text = (order.total.toFloat()).toString() + "€"

        //Block to implement StatusHistoryAdapter
        run {
            val orderInitialLayoutManager = LinearLayoutManager(App.instance.mainActivity)
            val orderLayoutManager = LinearLayoutManager(App.instance.mainActivity, RecyclerView.VERTICAL, false)
            val statusHistoryAdapter = StatusHistoryAdapter(statusHistory)

            val orderList = rootView.findViewById<RecyclerView>(R.id.status_history_recyclerview)
            orderList.setHasFixedSize(true)
            //configure to receive object
            orderList.layoutManager = orderInitialLayoutManager
            orderList.adapter = statusHistoryAdapter
            //reset layout
            orderList.layoutManager = orderLayoutManager
            orderList.addItemDecoration(DividerItemDecoration(App.instance.mainActivity, DividerItemDecoration.VERTICAL))
        }

        //Modify colors
        when (order.status){
            // Statuses 0 to 4 give the status history label colorPrimary; any other code gives it
            // tw__composer_red.
            0 -> statusLabelChangeColor(rootView.findViewById(R.id.status_history_label), true)
            1 -> statusLabelChangeColor(rootView.findViewById(R.id.status_history_label), true)
            2 -> statusLabelChangeColor(rootView.findViewById(R.id.status_history_label), true)
            3 -> statusLabelChangeColor(rootView.findViewById(R.id.status_history_label), true)
            4 -> statusLabelChangeColor(rootView.findViewById(R.id.status_history_label), true)
            else -> statusLabelChangeColor(rootView.findViewById(R.id.status_history_label), false)
        }

        //Set screen occupation
        val displayMetrics = DisplayMetrics()
        val windowManager  =  App.instance.mainActivity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Each side is 90% of the screen, truncated to whole pixels: 1080 by 2340 gives 972 by
        // 2106.
        val screenWidth = (displayMetrics.widthPixels * .9).toInt()
        val screenHeight = (displayMetrics.heightPixels * .9).toInt()
        dialog.window!!.setLayout(screenWidth, screenHeight)
        dialog.setOnDismissListener{
            // The reopened list is built from More.orderHistory, not from this order.
            CreateOrderHistoryDialog(More.orderHistory)
        }
        dialog.show()
    }
    /**
     * Only the label's background changes; the text colour is left as the layout sets it.
     */
    private fun statusLabelChangeColor(txtView: TextView, ok: Boolean){
        if(ok){
            txtView.setBackgroundColor(App.instance.mainActivity.resources.getColor(R.color.colorPrimary))
        }else{
            txtView.setBackgroundColor(App.instance.mainActivity.resources.getColor(R.color.tw__composer_red))
        }
    }
}
