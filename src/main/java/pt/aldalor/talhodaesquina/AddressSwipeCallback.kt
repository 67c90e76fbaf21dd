/*
 * Handles swipe gestures on rows of the address list shown in a dialog. A right swipe removes the
 * address from the shared MainMenu.addressList, refreshes the adapter and asks the back office to
 * delete it. A left swipe sets the activity's alertFlow to "addoreditAddress", closes the list
 * dialog and opens the edit dialog for that address. onChildDraw paints a red strip with a delete
 * icon behind rows dragged right, and a green-shadow strip with an edit icon behind rows dragged
 * left. Drags are accepted but never reorder the list.
 */
package pt.aldalor.talhodaesquina

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.Toast

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.lists.AddressAdapter
import pt.aldalor.talhodaesquina.lists.small_rows_list.CreateOrEditAddressDialog
import pt.aldalor.talhodaesquina.main_menu.MainMenu

class AddressSwipeCallback(private val activity: MainActivity, private val  addressAdapter: AddressAdapter, private val alert: AlertDialog,
                          dragDirs : Int, swipeDirs : Int) :  ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
    /**
     * Accepts every drag but leaves the address list and the adapter untouched, so rows never
     * change order.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return true
    }

    // swiping right deletes the address, swiping left opens it for editing
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if (direction == ItemTouchHelper.RIGHT) {
            // The index is captured before removal so the reply callback can put the address back
            // at the same place.
            val position = viewHolder.adapterPosition
            // The !! throws if MainMenu.addressList is null.
            val address = MainMenu.addressList!!.addresses[position]
            MainMenu.addressList!!.addresses.removeAt(position)
            // The row is removed locally before the server replies; a refusal puts it back, and a
            // "403" reply also shows a toast.
            addressAdapter.notifyDataSetChanged()

            // Sends the address id and the saved UserId, which is -1 when no user is stored.
            App.getInstance().backOffice.deleteUserAddress(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    // Any non-null reply counts as a refusal, not only "403"; only a null reply
                    // leaves the address deleted.
                    if (response != null) {
                        MainMenu.addressList!!.addresses.add(position, address)
                        addressAdapter.notifyDataSetChanged()
                    }
                    if (response == "403") {
                        Toast.makeText(
                            App.getInstance().mainActivity,
                            activity.getString(
                                R.string.cant_delete_address_with_request
                            ), Toast.LENGTH_SHORT
                        ).show()
                    }

                }

            }, address.id, activity.preferences.getInt("UserId", -1))
        }
        else if (direction == ItemTouchHelper.LEFT) {
            activity.alertFlow = "addoreditAddress"
            alert.dismiss()
            // The address is read from the list still holding it, since a left swipe removes
            // nothing.
            val address = MainMenu.addressList!!.addresses[viewHolder.adapterPosition]
            // The edit dialog is built from the swiped address, and no reference to it is kept
            // here.
            CreateOrEditAddressDialog(address)

        }
    }

    /**
     * Runs on every frame of a swipe, so the drawables and scaled bitmaps are rebuilt each time.
     * super moves the row first, then the background and icon are painted on the canvas.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val itemView = viewHolder.itemView
        val background_Left =  ColorDrawable(Color.RED)
        val color = activity.resources.getColor(R.color.color_green_shadow)
        val background_Right = ColorDrawable(color)
        // The delete icon is scaled to 70×70 px and the edit icon to 90×90 px.
        val deleteIcon = BitmapDrawable(activity.resources, Bitmap.createScaledBitmap((activity.resources.getDrawable(R.drawable.delete_icon) as BitmapDrawable).bitmap, 70, 70, true))
        val editIcon  = BitmapDrawable(activity.resources, Bitmap.createScaledBitmap((activity.resources.getDrawable(R.drawable.edit_icon) as BitmapDrawable).bitmap, 90, 90, true))
        // Both icons are centred vertically using the delete icon's height. For example, a 150 px
        // row gives a margin of (150−70)/2 = 40, so icons span top+40 to top+110.
        val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2
        val iconTop = itemView.top + (itemView.height - deleteIcon.intrinsicHeight) / 2
        val iconBottom = iconTop + deleteIcon.intrinsicHeight

        if (dX > 0) {
            val iconLeft = itemView.left + iconMargin
            val icon_Right = itemView.left + iconMargin + deleteIcon.intrinsicWidth
            deleteIcon.setBounds(iconLeft, iconTop, icon_Right, iconBottom)
            // The red strip runs 20 px beyond the swipe distance; for example, dX = 100 fills from
            // left to left+120.
            background_Left.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt() + 20, itemView.bottom)

            background_Left.draw(c)
            deleteIcon.draw(c)



        } else if (dX < 0) {


            // The edit icon starts 2×iconMargin in from the right edge and uses its own 90 px
            // width, inside the 70 px-high band.
            val iconLeft = itemView.right - 2*iconMargin
            val icon_Right = itemView.right - 2*iconMargin + editIcon.intrinsicWidth
            editIcon.setBounds(iconLeft, iconTop, icon_Right, iconBottom)
            // Mirrors the left case: dX = -100 fills from right−120 to the right edge.
            background_Right.setBounds(itemView.right + dX.toInt() -20, itemView.top, itemView.right, itemView.bottom)

            background_Right.draw(c)
            editIcon.draw(c)
        } else {
            // With no horizontal offset, every drawable gets empty bounds, so nothing visible is
            // painted.
            background_Left.setBounds(0, 0, 0, 0)
            background_Right.setBounds(0, 0, 0, 0)
            editIcon.setBounds(0,0,0,0)
            deleteIcon.setBounds(0,0,0,0)
            background_Left.draw(c)
            background_Right.draw(c)
            editIcon.draw(c)
            deleteIcon.draw(c)
        }
    }

}
