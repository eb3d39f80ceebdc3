/*
 * A ViewPager whose height, unless fixed by an EXACTLY spec, becomes the measured height of its
 * tallest child. onMeasure first lets ViewPager measure normally, then measures every child with
 * no height limit, and finally measures again with an exact spec of the largest height found.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class AdaptableHeightViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // unless the height is exact, take the height of the tallest child
        var heightMeasureSpec = heightMeasureSpec
        var height = 0
        val mode = View.MeasureSpec.getMode(heightMeasureSpec)
        if (mode == View.MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child gets the pager's width spec unchanged and an unbounded height, so
            // children of 300px and 500px yield 500.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > height) height = h
        }
        // With no children the height stays 0, so the pager measures to zero height.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
