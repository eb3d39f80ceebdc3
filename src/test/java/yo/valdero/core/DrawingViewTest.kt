/*
 * Drives DrawingView under Robolectric with native graphics. A green photo is laid out in a
 * 100×100 view and turned by setPhotoRotation, then touched while picking the sky and while
 * red-marking. The tests judge what was cleared or committed by pixel alpha in drawCache and
 * resultMask. Touches are given in photo coordinates and mapped to view coordinates, so the same
 * helpers serve any rotation.
 */
package yo.valdero.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Looper
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The sky eraser's drawing view: a photo shown turned, erasing and resetting.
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
        // Counts drawCache pixels whose alpha, the top byte, is below 255, that is, cleared at
        // least partly.
        val cleared = (0 until 100).sumOf { x -> (0 until 100).count { y -> cache.getPixel(x, y) ushr 24 < 255 } }
        // A drag from x=20 to x=80 traced as a thin line clears some tens to a few hundred pixels;
        // clearing the whole 100×100 cache would count up to 10000.
        assertTrue("cleared $cleared pixels", cleared in 1..300)
    }

    @Test
    fun redStrokeOnAQuarterTurnedPhotoIsCommittedAcrossItsWholeWidth() {
        val view = photoView(90)
        selectSky(view)
        erase(view)
        view.commitColorKill()
        // Point (80, 25) lies on the stroke from (10, 25) to (90, 25), near its far end.
        assertTrue(view.resultMask.getPixel(80, 25) ushr 24 > 0)
    }

    @Test
    fun resettingAPhotoWithoutAMaskDropsTheErasedSkyAndKeepsEditing() {
        val view = photoView(0)
        selectSky(view)
        erase(view)
        view.commitColorKill()
        view.resetChanges()
        selectSky(view)
        view.commitColorKill()
        // After resetChanges the red stroke is gone, so the same point of the newly committed mask
        // has zero alpha.
        assertEquals(0, view.resultMask.getPixel(80, 25) ushr 24)
    }

    private fun photoView(rotation: Int): DrawingView {
        val app = RuntimeEnvironment.getApplication()
        val view = DrawingView(app, null).apply { setContext(app) }
        view.layout(0, 0, 100, 100)
        view.setPhotoRotation(rotation)
        view.setPhoto(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }, null)
        return view
    }

    /** Touches the view at a point of the photo. */
    private fun touch(view: DrawingView, action: Int, x: Float, y: Float) {
        val point = floatArrayOf(x, y)
        // Inverting invertedDrawMatrix gives the photo-to-view mapping, which turns a point in
        // photo pixels into the view position the event needs.
        Matrix().apply { view.invertedDrawMatrix.invert(this) }.mapPoints(point)
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0))
    }

    private fun selectSky(view: DrawingView) {
        view.startColorKillPixel()
        touch(view, MotionEvent.ACTION_DOWN, 50f, 25f)
        touch(view, MotionEvent.ACTION_UP, 50f, 25f)
        // canUndo becomes true once the sky pick is processed. The loop tries up to 500 times, 10
        // ms apart, running the main looper between tries, and falls through if it never turns
        // true.
        for (i in 0 until 500) if (!view.canUndo()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun erase(view: DrawingView) {
        view.startRedMarking()
        touch(view, MotionEvent.ACTION_DOWN, 10f, 25f)
        touch(view, MotionEvent.ACTION_MOVE, 90f, 25f)
        touch(view, MotionEvent.ACTION_UP, 90f, 25f)
    }
}
