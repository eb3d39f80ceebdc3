/*
 * Checks that a down, two moves and an up on the map's touch-intercepting view count as one click
 * when every point counts as a tile hit.
 */
package yo.radar.view

import android.view.MotionEvent
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MapTouchInterceptViewTest {
    /** A tap on a radar tile whose finger wobbles a little, within the touch slop, is still a click. */
    @Test
    fun tapThatWobblesWithinTheSlopIsStillAClick() {
        val app = RuntimeEnvironment.getApplication()
        val view = MapTouchInterceptView(app)
        view.tileHitTest = { true }
        var clicks = 0
        view.clickSignal.add { clicks++ }
        val slop = ViewConfiguration.get(app).scaledTouchSlop
        // Both moves stay within the slop of the down point at x=100. With a slop of 10 they reach
        // 106 and 95, which lie 11 apart from each other.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f + slop * 0.6f,
                MotionEvent.ACTION_MOVE to 100f - slop * 0.5f, MotionEvent.ACTION_UP to 100f - slop * 0.5f))
            view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))

        assertEquals(1, clicks)
    }
}
