/*
 * Checks that ColorKillController survives being destroyed right after a tap. A down and an up
 * queue the tap's work, and destroy runs while the tap's start message still waits on the main
 * looper. The worker thread must then end within five seconds.
 */
package yo.valdero.core

import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The sky eraser's tap erase: the editor left right after a tap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorKillControllerTest {
    private val shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    /**
     * getPhoto is overridden, so the controller reads this blank 100×100 bitmap without any
     * setPhoto call.
     */
    private val view = object : DrawingView(RuntimeEnvironment.getApplication(), null) {
        override fun getPhoto(): Bitmap = shot
    }.apply { setContext(RuntimeEnvironment.getApplication()) }

    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun editorClosedRightAfterATapDoesNotCrash() {
        val controller = ColorKillController(view)
        controller.updateBounds()
        controller.onTouch(event(MotionEvent.ACTION_DOWN, 10f, 10f), 10f, 10f)
        controller.onTouch(event(MotionEvent.ACTION_UP, 10f, 10f), 10f, 10f)
        val worker = controller.workerHandler.looper.thread
        // The tap's start message still waits on the UI thread while the worker releases.
        controller.destroy()
        worker.join(5000)
        assertFalse(worker.isAlive)
        // The main looper runs last, so the queued start message is delivered after destroy; a
        // crash there fails the test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
