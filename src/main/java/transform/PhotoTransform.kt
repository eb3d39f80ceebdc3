package transform

import android.graphics.Matrix
import kotlin.math.min

/**
 * Matrix helpers for showing a photo turned by a multiple of 90 degrees.
 */
object PhotoTransform {
    /**
     * Turns the matrix by rotation degrees and moves the turned w x h photo back to start at 0, 0.
     */
    @JvmStatic
    fun applyRotation(matrix: Matrix, rotation: Int, w: Float, h: Float) {
        matrix.postRotate(rotation.toFloat())
        when (((rotation % 360) + 360) % 360) {
            90 -> matrix.postTranslate(h, 0f)
            180 -> matrix.postTranslate(w, h)
            270 -> matrix.postTranslate(0f, w)
        }
    }

    @JvmStatic
    fun rotate(matrix: Matrix, rotation: Int, w: Int, h: Int) {
        applyRotation(matrix, rotation, w.toFloat(), h.toFloat())
    }

    @JvmStatic
    fun initMatrix(matrix: Matrix, rotation: Int, w: Int, h: Int) {
        matrix.reset()
        rotate(matrix, rotation, w, h)
    }

    /**
     * The largest scale at which a w x h photo fits into availableWidth x availableHeight.
     */
    @JvmStatic
    fun computeFitScale(availableWidth: Int, availableHeight: Int, w: Int, h: Int): Float =
        min(availableWidth.toFloat() / w, availableHeight.toFloat() / h)
}
