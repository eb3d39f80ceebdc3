/*
 * Checks that a red stroke drawn wholly outside the 100×100 photo leaves PathController's earlier
 * stroke intact. redPathLength is recorded after a stroke on the photo. After a second stroke from
 * (500, 500) to (600, 500), the length must be unchanged and hasPath must report false.
 */
package yo.valdero.core

import android.graphics.Bitmap
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The sky eraser's pen: a stroke drawn off the photo.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PathControllerTest {
    private val shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    /**
     * getPhoto is overridden, so the pen measures strokes against this blank 100×100 bitmap.
     */
    private val view = object : DrawingView(RuntimeEnvironment.getApplication(), null) {
        override fun getPhoto(): Bitmap = shot
    }.apply { setContext(RuntimeEnvironment.getApplication()) }

    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun strokeOffThePhotoKeepsThePreviousStroke() {
        val pen = PathController(view)
        pen.setPenType(1)
        pen.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10f, 10f), 10f, 10f)
        pen.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50f, 10f), 50f, 10f)
        pen.onTouchEvent(event(MotionEvent.ACTION_UP, 50f, 10f), 50f, 10f)
        val length = pen.redPathLength

        pen.onTouchEvent(event(MotionEvent.ACTION_DOWN, 500f, 500f), 500f, 500f)
        pen.onTouchEvent(event(MotionEvent.ACTION_MOVE, 600f, 500f), 600f, 500f)
        pen.onTouchEvent(event(MotionEvent.ACTION_UP, 600f, 500f), 600f, 500f)

        // Equal lengths show that the off-photo stroke neither replaced nor extended the recorded
        // path.
        assertEquals(length, pen.redPathLength)
        assertFalse(pen.hasPath())
    }
}
