/*
 * A frame layout that, after each layout on API 29 and above, marks 20 dp strips along the left
 * and right edges of its top half as system gesture exclusion areas. Inside those strips, touches
 * reach this view and do not start system back gestures.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import app.util4.DeviceUtils

class TouchInterceptor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val exclusionRects = mutableListOf<Rect>()

    private fun updateExclusionRects() {
        // The system gesture exclusion API exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) return

        exclusionRects.clear()
        val safeGestureWidth = DeviceUtils.dpToPx(20)
        // With a 60 px strip and a 1080 × 2000 view, the rects are (0,0)-(60,1000) and
        // (1020,0)-(1080,1000).
        val leftExclusion = Rect(0, 0, safeGestureWidth, height / 2)
        val rightExclusion = Rect(width - safeGestureWidth, 0, width, height / 2)
        exclusionRects.add(leftExclusion)
        exclusionRects.add(rightExclusion)
        systemGestureExclusionRects = exclusionRects
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The strips are recomputed on every layout because they depend on the current width and
        // height.
        updateExclusionRects()
    }

}
