/*
 * Shows a dialog listing past orders, built entirely in the init block, so constructing an
 * instance inflates orderhistory_layout, fills it and shows it. An empty list shows the
 * empty_history text and hides the RecyclerView. Otherwise OrderHistoryAdapter, given the orders
 * and the dialog, fills order_container. The window is then sized to 90% of the screen in each
 * direction, and CreateOrderHistoryDetailDialog constructs this class again when it is dismissed.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.app.AlertDialog
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.database.tables.Order
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.lists.OrderHistoryAdapter

class CreateOrderHistoryDialog(val orderHistoryList: List<Order>) {
    init {
        val layoutInflater = App.instance.mainActivity.layoutInflater
        val rootView = layoutInflater.inflate(R.layout.orderhistory_layout, null)

        val builder = AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(rootView)
        val dialog = builder.create()
        rootView.findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dialog.dismiss()
        }
        // The two branches exclude each other: only the message or the list is visible, and an
        // empty list gets no adapter at all.
        if(orderHistoryList.isEmpty()){
            rootView.findViewById<TextView>(R.id.empty_history).visibility = View.VISIBLE
            rootView.findViewById<RecyclerView>(R.id.order_container).visibility= View.GONE
        }else {
            val orderInitialLayoutManager = LinearLayoutManager(App.instance.mainActivity)
            val orderLayoutManager = LinearLayoutManager(App.instance.mainActivity, RecyclerView.VERTICAL, false)
            val orderHistoryAdapter = OrderHistoryAdapter(orderHistoryList, dialog)

            val orderList = rootView.findViewById<RecyclerView>(R.id.order_container)
            orderList.setHasFixedSize(true)
            //configure to receive OrderObject
            orderList.layoutManager = orderInitialLayoutManager
            orderList.adapter = orderHistoryAdapter
            // Nested scrolling is turned off, so the list does not pass scroll gestures to a
            // scrolling parent.
            orderList.isNestedScrollingEnabled = false
            //reset layout
            orderList.layoutManager = orderLayoutManager
            orderList.addItemDecoration(DividerItemDecoration(App.instance.mainActivity, DividerItemDecoration.VERTICAL))
        }

        val displayMetrics = DisplayMetrics()
        val windowManager  =  App.instance.mainActivity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // As in the detail dialog, each side is 90% of the display, truncated to whole pixels.
        val screenWidth = (displayMetrics.widthPixels * .9).toInt()
        val screenHeight = (displayMetrics.heightPixels * .9).toInt()
        // The size is set once shown, as showing lays the window out again.
        dialog.show()
        dialog.window!!.setLayout(screenWidth, screenHeight)
    }
}
