package transform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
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

    /**
     * The photo cut out by its sky mask (kept where the mask is transparent, as the editor's mask
     * is applied), turned by rotation degrees, as a new bitmap; the inputs stay untouched.
     */
    @JvmStatic
    fun transform(rotation: Int, photo: Bitmap, mask: Bitmap): Bitmap {
        val turned = rotation % 180 != 0
        val result = Bitmap.createBitmap(if (turned) photo.height else photo.width, if (turned) photo.width else photo.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val matrix = Matrix()
        initMatrix(matrix, rotation, photo.width, photo.height)
        canvas.drawBitmap(photo, matrix, null)
        val maskMatrix = Matrix()
        maskMatrix.setScale(photo.width.toFloat() / mask.width, photo.height.toFloat() / mask.height)
        maskMatrix.postConcat(matrix)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        canvas.drawBitmap(mask, maskMatrix, paint)
        return result
    }
}
