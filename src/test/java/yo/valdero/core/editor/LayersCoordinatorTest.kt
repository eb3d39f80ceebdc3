package yo.valdero.core.editor

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The crop and pan limits of the photo editor: the photo always covers the frame; a pan
 * past an edge is pulled back to it and a shrink below the frame width is refused.
 */
@RunWith(RobolectricTestRunner::class)
class LayersCoordinatorTest {
    private lateinit var coordinator: LayersCoordinator
    private lateinit var start: Matrix

    @Before
    fun setUp() {
        coordinator = LayersCoordinator(View(RuntimeEnvironment.getApplication()))
        coordinator.setViewSize(1000, 1600)
        coordinator.setBitmapSize(2000, 1500)
        // Without stored orientation info the photo is fitted into the frame, on its bottom edge.
        start = coordinator.startPhotoMatrix
        assertTrue(coordinator.submitPositionMatrix(start))
    }

    private fun boundsAfter(m: Matrix): RectF {
        val total = Matrix(start)
        total.postConcat(m)
        val bounds = RectF(0f, 0f, 2000f, 1500f)
        total.mapRect(bounds)
        return bounds
    }

    @Test
    fun panPastTheFrameEdgeIsPulledBack() {
        val frame = coordinator.createFrameRect()
        val pan = Matrix()
        pan.postTranslate(300f, 0f)
        assertFalse(coordinator.isPositionValid(Matrix(start).apply { postConcat(pan) }))

        val clamped = coordinator.clampTranslation(pan)!!
        val bounds = boundsAfter(clamped)
        assertEquals(frame.left.toFloat(), bounds.left, 0.5f)
        assertTrue(bounds.bottom >= frame.bottom - 0.5f)
    }

    @Test
    fun shrinkBelowTheFrameWidthIsRefused() {
        val shrink = Matrix()
        shrink.postScale(0.5f, 0.5f)
        assertNull(coordinator.clampScale(shrink))

        // Zooming in stays allowed.
        val zoom = Matrix()
        zoom.postScale(2f, 2f)
        assertEquals(zoom, coordinator.clampScale(zoom))
    }
}
