/*
 * Draws one round dot per page in a horizontal row. Every dot is rebuilt whenever the size, the
 * page count or the current page changes.
 */
package pt.aldalor.imageslider.Indicators

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout

/** A dot a page, the current one filled. */
class PagerIndicator(context: Context) : LinearLayout(context) {
    private var dotSize = 16
    private var count = 0
    private var selected = 0

    enum class IndicatorVisibility { Visible, Invisible }

    fun setDotSize(size: Int) {
        dotSize = size
        redraw()
    }

    fun setPages(count: Int, current: Int) {
        this.count = count
        this.selected = current
        redraw()
    }

    private fun redraw() {
        removeAllViews()
        for (i in 0 until count) {
            val dot = View(context)
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == selected) Color.WHITE else Color.GRAY)
            }
            // Each side gets half a dot of margin, so with the default size of 16 the dots are 16
            // pixels wide with 16 pixels between them.
            addView(dot, LayoutParams(dotSize, dotSize).apply { setMargins(dotSize / 2, 0, dotSize / 2, 0) })
        }
    }
}
