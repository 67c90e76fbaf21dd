package pt.aldalor.talhodaesquina._libraries

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Pull to refresh whose pull starts only when the given view is scrolled to its top. */
class SwipeRefreshCustom(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
    private var scrollableView: View? = null

    fun setMyScrollableView(view: View) {
        scrollableView = view
    }

    override fun canChildScrollUp(): Boolean = scrollableView?.canScrollVertically(-1) ?: super.canChildScrollUp()
}
