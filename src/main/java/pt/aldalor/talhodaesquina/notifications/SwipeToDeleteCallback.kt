/*
 * Allows swipes left and right but no drag moves, since onMove always returns false. On each frame
 * of a swipe, onChildDraw paints red over the uncovered strip and draws the delete icon near the
 * edge the row has left, then lets the superclass draw the row. What a finished swipe does is left
 * to the subclass's onSwiped.
 */
package pt.aldalor.talhodaesquina.notifications

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.talhodaesquina.R

/** A row swiped either way goes; while it moves, a red background with the delete icon shows. */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.delete_icon)!!
    private val background = ColorDrawable(Color.RED)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val item = viewHolder.itemView
        // A positive dX means a swipe to the right, so the red strip grows from the row's left
        // edge; otherwise it grows from the right edge.
        if (dX > 0) background.setBounds(item.left, item.top, item.left + dX.toInt(), item.bottom)
        else background.setBounds(item.right + dX.toInt(), item.top, item.right, item.bottom)
        background.draw(c)
        // The gap above and below the icon is equal and is reused as the side inset: a 120 px row
        // with a 48 px icon gives 36 px.
        val margin = (item.height - deleteIcon.intrinsicHeight) / 2
        val left = if (dX > 0) item.left + margin else item.right - margin - deleteIcon.intrinsicWidth
        deleteIcon.setBounds(left, item.top + margin, left + deleteIcon.intrinsicWidth, item.top + margin + deleteIcon.intrinsicHeight)
        deleteIcon.draw(c)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
