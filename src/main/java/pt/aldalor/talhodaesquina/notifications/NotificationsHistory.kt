/*
 * Fragment that shows the notification history in a list, where swiping a row away marks it read
 * on the server and drops it. The adapter is created empty along with the fragment. onCreateView
 * wires the list, the divider and the swipe handler, then asks the backend for the history and
 * fills the adapter when a list comes back. The fragment needs an "INFO_THEME" argument and an
 * attached activity, or the !! calls throw.
 */
package pt.aldalor.talhodaesquina.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R
import pt.aldalor.talhodaesquina.Utils

class NotificationsHistory : Fragment(){

    /**
     * This stays empty until the history response arrives, so the list first shows no rows.
     */
    private val simpleAdapter : HistoryAdapter = HistoryAdapter(mutableListOf())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container, no view is built, and so no request is sent.
        if(container == null)
            return null

        val view = inflater.inflate(R.layout.notifications_history, container, false)

        val mainTheme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(view, mainTheme, activity!!)

        //
        // TABLE VIEW
        //
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        recyclerView.adapter = simpleAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))


        val swipeHandler = object : SwipeToDeleteCallback(activity!!) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = recyclerView.adapter as HistoryAdapter

                //report notification as read to server
                App.instance.backOffice.postNotificationReadReport(intArrayOf(adapter.getItem(viewHolder.adapterPosition).notificationId))

                // The row is removed only after its id has been reported. Removing it first would
                // shift the position, and the next row's notification would be reported instead.
                adapter.removeAt(viewHolder.adapterPosition)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)


        //
        // VIEW AND DATA BINDER
        //

        App.instance.backOffice.getNotificationHistory(object : Listener<Any?>{
            // A null or non-list response is ignored, which leaves whatever rows were already
            // shown.
            override fun onResponse(response: Any?) {
                if(response != null && response is List<*>)
                    (recyclerView.adapter as HistoryAdapter).setItems(response as MutableList<APIInterface.NotificationObj>)
            }
        })


        return view
    }
}
