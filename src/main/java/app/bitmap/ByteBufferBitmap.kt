/*
 * Bitmap backed by a ByteBuffer with an explicit pixel format. Instances come only from wrap,
 * which registers the key with BaseBitmap's tracking and leaves the array owned by the caller.
 * release always untracks the key and clears the buffer, which is what isReleased checks.
 */
package app.bitmap

import app.memory.MemoryTracker
import java.nio.Buffer
import java.nio.ByteBuffer
import rs.lib.android.bitmap.ByteBufferUtil

class ByteBufferBitmap private constructor(
    private var buffer: ByteBuffer?,
    width: Int,
    height: Int,
    pixelFormat: BaseBitmap.PixelFormat,
    ownsBuffer: Boolean
) : BaseBitmap() {
    init {
        this.width = width
        this.height = height
        this.pixelFormat = pixelFormat
        this.ownsBuffer = ownsBuffer
    }

    override fun release(key: String) {
        val h = buffer
        if (ownsBuffer && h != null) {
            ByteBufferUtil.releaseBuffer(h)
            // Only owned buffers count against MemoryTracker; it subtracts four bytes per pixel,
            // so 10x10 gives 400 bytes.
            MemoryTracker.adjustBytes(MemoryTracker.getAllocatedBytes() - (width * height * 4).toLong())
        }
        untrackKey(key)
        buffer = null
    }

    override fun getBuffer(): Buffer? = buffer

    override val isReleased: Boolean
        get() = buffer == null

    companion object Companion {
        /**
         * Wraps [array] without taking ownership of it and registers [key] as tracked.
         */
        fun wrap(
            array: ByteArray,
            width: Int,
            height: Int,
            pixelFormat: BaseBitmap.PixelFormat,
            key: String?
        ): ByteBufferBitmap {
            BaseBitmap.trackKey(key!!)
            return ByteBufferBitmap(ByteBuffer.wrap(array), width, height, pixelFormat, false)
        }
    }

}
