/*
 * Reads a rectangle of the current OpenGL framebuffer into an Android Bitmap, and rotates bitmaps
 * with a Matrix. readPixels fills a direct buffer with RGBA bytes, runs flipRows over it, then
 * copies it into an ARGB_8888 Bitmap. rotateBitmap recycles its input whenever it creates a new
 * bitmap.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import app.core2.CrashReporter
import app.core2.logInfo
import app.util4.DeviceUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

object GlPixelReader {

    @JvmStatic
    fun readPixels( x: Int, y: Int, width: Int, height: Int): Bitmap {
        // GL_RGBA with GL_UNSIGNED_BYTE takes four bytes per pixel, so 2x3 pixels need 24 bytes.
        val buffer = ByteBuffer.allocateDirect(width * height * 4)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)

        flipRows(buffer, width, height)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buffer)
        // clear only resets position and limit; the direct memory stays until the buffer is
        // garbage collected.
        buffer.clear()

        return bitmap
    }

    private fun flipRows(buffer: ByteBuffer, width: Int, height: Int) {
        val rowBytes = width * 4
        val tempRow = ByteArray(rowBytes)
        var i = 0
        while (i++ < height / 2) {
            buffer.get(tempRow)
            System.arraycopy(
                buffer.array(),
                buffer.limit() - buffer.position(),
                buffer.array(),
                buffer.position() - rowBytes,
                rowBytes
            )
            System.arraycopy(tempRow, 0, buffer.array(), buffer.limit() - buffer.position(), rowBytes)
        }
        buffer.rewind()
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap? {
        var bitmapNew: Bitmap = bitmap
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            logInfo("rotateBitmap(), before recycle(), availableMb=${DeviceUtils.availableMemoryMb}, width=${bitmap.width}, height=${bitmap.height}")
            // createBitmap may return the same instance, and recycling it then would leave nothing
            // to return.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            logInfo("rotateBitmap(), after recycle(), availableMb=${DeviceUtils.availableMemoryMb}")
            if (rotatedBitmap.isRecycled) {
                CrashReporter.logException(IllegalStateException("rotateBitmap: result is recycled!"))
                return null
            }
            bitmapNew = rotatedBitmap
        }
        return bitmapNew
    }
}
