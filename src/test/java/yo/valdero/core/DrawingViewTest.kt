package yo.valdero.core

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The sky eraser's drawing view: a photo shown turned.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingViewTest {
    @Test
    fun dragWhileChoosingTheSkyOfAQuarterTurnedPhotoTracesAThinLine() {
        val app = RuntimeEnvironment.getApplication()
        val view = DrawingView(app, null).apply { setContext(app) }
        view.layout(0, 0, 100, 100)
        view.setPhotoRotation(90)
        view.setPhoto(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }, null)
        view.startColorKillPixel()

        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 80f))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50f, 0))

        val cache = view.drawCache
        val cleared = (0 until 100).sumOf { x -> (0 until 100).count { y -> cache.getPixel(x, y) ushr 24 < 255 } }
        assertTrue("cleared $cleared pixels", cleared in 1..300)
    }
}
