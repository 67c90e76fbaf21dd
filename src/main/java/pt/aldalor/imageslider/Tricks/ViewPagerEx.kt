/*
 * A pager that the interactive flag gates: while the flag is false, the pager neither intercepts
 * nor handles touch events, so swipes never turn pages.
 */
package pt.aldalor.imageslider.Tricks

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** The slider's pager; it can refuse the user's swipes. */
class ViewPagerEx(context: Context) : ViewPager(context) {
    var interactive = true

    interface OnPageChangeListener {
        fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
        fun onPageSelected(position: Int)
        fun onPageScrollStateChanged(state: Int)
    }

    /**
     * The flag is checked first, so when it is false the superclass never sees the event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = interactive && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = interactive && super.onTouchEvent(ev)
}
