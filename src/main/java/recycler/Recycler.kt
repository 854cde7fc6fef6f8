/*
 * Declares how child positions inside a parent are measured, and wraps a ViewGroup and margin
 * layout params for that purpose.
 */
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface ViewOffsetHelper {
    fun getParentLeft(): Int

    fun getLeftOffset(child: View): Int

    fun getChildAt(index: Int): View?

    fun getRightOffset(child: View): Int

    fun getParentRight(): Int
}

class LayoutManagerHost(private val group: ViewGroup) {
    val width: Int get() = group.width

    fun getLeftPadding(): Int = group.paddingLeft

    fun getRightPadding(): Int = group.paddingRight

    fun getChildAt(i: Int): View? = group.getChildAt(i)
}

class LayoutParamsHolder(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * Starts as an empty, all-zero Rect until it is set; the margins come from the base params.
     */
    val decorInsets = Rect()
}
