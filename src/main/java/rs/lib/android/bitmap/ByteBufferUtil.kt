package rs.lib.android.bitmap

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads images into native RGBA buffers for textures; size receives the width, then the height.
 */
object ByteBufferUtil {
    fun loadFromAsset(assetManager: AssetManager, path: String, size: IntArray): ByteBuffer {
        val bitmap = assetManager.open(path).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Not an image: $path")
        return toBuffer(bitmap, size)
    }

    fun loadFromPath(path: String, size: IntArray): ByteBuffer {
        val bitmap = BitmapFactory.decodeFile(path) ?: throw IOException("Not an image: $path")
        return toBuffer(bitmap, size)
    }

    /** Buffers are freed by the collector once nothing holds them; nothing else is to be done. */
    fun releaseBuffer(buffer: Buffer) {
        buffer.clear()
    }

    private fun toBuffer(source: Bitmap, size: IntArray): ByteBuffer {
        val bitmap = if (source.config == Bitmap.Config.ARGB_8888) source else source.copy(Bitmap.Config.ARGB_8888, false)
        size[0] = bitmap.width
        size[1] = bitmap.height
        val buffer = ByteBuffer.allocateDirect(bitmap.width * bitmap.height * 4).order(ByteOrder.nativeOrder())
        bitmap.copyPixelsToBuffer(buffer)
        buffer.rewind()
        if (bitmap !== source) bitmap.recycle()
        source.recycle()
        return buffer
    }
}
