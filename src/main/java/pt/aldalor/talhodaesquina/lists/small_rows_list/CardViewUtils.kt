/*
 * Provides two RecyclerView item decorations that space out card lists, one for vertical lists and
 * one for horizontal lists. Each reads its normal gap from the main activity's dimension resources
 * once, when it is created. At the end items of the list it uses horizontal_margin instead of that
 * gap, so the outer cards sit off the edge by the same margin.
 */
package pt.aldalor.talhodaesquina.lists.small_rows_list

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.talhodaesquina.App
import pt.aldalor.talhodaesquina.R

class CardViewUtils {
    companion object {
        class TopDownCardList : RecyclerView.ItemDecoration() {

            /**
             * The pixel value is truncated to an Int and then cached for the decoration's
             * lifetime, while horizontal_margin is read again on each call.
             */
            private val spaceHeight = App.instance.mainActivity.resources.getDimension(R.dimen.cardview_vertical_margin).toInt()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

                outRect.left = 0
                outRect.top = 0
                outRect.right =0
                // Only the bottom offset varies: with 5 items, positions 0 to 3 get the card gap
                // and position 4 gets horizontal_margin.
                outRect.bottom = if (parent.getChildAdapterPosition(view) == state.itemCount - 1)
                    App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt()
                else
                    spaceHeight
            }
        }



        class LeftRightCardList : RecyclerView.ItemDecoration() {

            private val spaceHeight = App.instance.mainActivity.resources.getDimension(R.dimen.cardview_right_margin).toInt()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

                // The first card gets the edge margin on its left. The last card gets it on its
                // right, and every other card gets only the right-hand gap, so neighbours are
                // never spaced twice.
                outRect.left = if (parent.getChildAdapterPosition(view) == 0)
                    App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt()
                else
                    0
                outRect.right =if (parent.getChildAdapterPosition(view) == state.itemCount-1)
                    App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin).toInt()
                else
                    spaceHeight
                outRect.top = 0
                outRect.bottom = 0
            }
        }
    }

}
