package pt.aldalor.talhodaesquina._libraries

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The pager of a screen that no entry of this app opens. */
class MagicViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
