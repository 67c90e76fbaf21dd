/*
 * Swipe-to-delete for the cart list in alertView. A swipe removes the entry from
 * MainMenu.orderList, subtracts its cost from both the stored subtotal and the caller's total,
 * updates the two price labels, and saves the list as JSON plus the subtotal to preferences. While
 * a row slides, onChildDraw paints a red strip and a delete icon behind it.
 */
package pt.aldalor.talhodaesquina

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlin.jvm.internal.Ref

import pt.aldalor.talhodaesquina.lists.CarrinhoAdapter
import pt.aldalor.talhodaesquina.main_menu.MainMenu

class CarrinhoSwipeCallback(private val activity: MainActivity, private val alertView: View, private val totalPrice: Ref.FloatRef, private val carrinhoAdapter: CarrinhoAdapter,dragDirs: Int, swipeDirs: Int) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * Accepts every move without touching orderList, so drags change nothing in the data.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Entries pair a quantity with an item, so 2 units at 3.5 take 7.0 off both totals.
        val item = MainMenu.orderList[viewHolder.adapterPosition]

        MainMenu.subtotalPrice -= item.first * item.second.price
        val subtotal = alertView.findViewById<TextView>(R.id.subtotal_price)
        subtotal.text = MainMenu.subtotalPrice.toString()+"€"
        // totalPrice is a shared FloatRef, so the caller sees this new total without a return
        // value.
        totalPrice.element -= item.first * item.second.price
        val total = alertView.findViewById<TextView>(R.id.total_price)
        total.text = totalPrice.element.toString()+"€"
        // Removal must come after the price reads, since it shifts later entries into this
        // position.
        MainMenu.orderList.removeAt(viewHolder.adapterPosition)
        carrinhoAdapter.notifyDataSetChanged()
        val gson = Gson()
        val shoppingListJson = gson.toJson(MainMenu.orderList)
        val editor = App.instance.preferences.edit()
        editor.putString("shoppingList", shoppingListJson)
        // Only the subtotal is persisted with the list, and the total is not saved.
        editor.putFloat("shoppingList_subtotal", MainMenu.subtotalPrice)
        editor.apply()
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        val itemView = viewHolder.itemView

        val background = ColorDrawable(Color.RED)
        @Suppress("DEPRECATION")
        val icon = activity.resources.getDrawable(R.drawable.delete_icon)

        // The delete_icon resource must decode to a BitmapDrawable, or this cast fails.
        val iconBitmap: Bitmap = (icon as BitmapDrawable).bitmap
        val iconScaledBitmap = Bitmap.createScaledBitmap(iconBitmap, 70, 70, true)
        val iconDrawable = BitmapDrawable(activity.resources, iconScaledBitmap)

        val backgroundCornerOffset = 20

        // The vertical gap that centres the icon also serves as its horizontal inset: a 150 px row
        // with the 70 px icon gives 40 px.
        val iconMargin = (itemView.height - iconDrawable.intrinsicHeight) / 2
        val iconTop = itemView.top + (itemView.height - iconDrawable.intrinsicHeight) / 2
        val iconBottom = iconTop + iconDrawable.intrinsicHeight

        if (dX > 0) { // Swiping to the right
            val iconLeft = itemView.left + iconMargin
            val iconRight = itemView.left + iconMargin + iconDrawable.intrinsicWidth
            iconDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom)
            background.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt() + backgroundCornerOffset, itemView.bottom)
        } else if (dX < 0) { // Swiping to the left
            // On a left swipe the icon spans from right minus twice the inset to 70 px beyond
            // that, so a 40 px inset puts it from right-80 to right-10.
            val iconRight = itemView.right - iconMargin * 2
            val iconLeft = itemView.right - iconMargin * 2 + iconDrawable.intrinsicWidth
            iconDrawable.setBounds(iconRight, iconTop, iconLeft, iconBottom)
            background.setBounds(itemView.right + dX.toInt() - backgroundCornerOffset, itemView.top, itemView.right, itemView.bottom)
        } else { // view is unSwiped
            // Zero bounds mean nothing is drawn while the row sits at rest.
            background.setBounds(0, 0, 0, 0)
            iconDrawable.setBounds(0, 0, 0, 0)
        }
        background.draw(c)
        iconDrawable.draw(c)
    }

}
