/*
 * Bitmap backed by an IntBuffer, four bytes per pixel, with the default RGBA format. It is either
 * wrapped around a caller's IntArray, which stays unowned and is tracked under a name, or created
 * empty and filled by loadFromAsset or loadFromPath. The load methods own the loaded buffer and
 * add its size to MemoryTracker, and release takes that size back off for owned buffers.
 */
package app.bitmap

import android.content.res.AssetManager
import app.memory.MemoryTracker
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.IntBuffer
import rs.lib.android.bitmap.ByteBufferUtil

class IntBufferBitmap private constructor(
    private var buffer: IntBuffer?,
    width: Int,
    height: Int ,
    ownsBuffer: Boolean
) : BaseBitmap() {
    init {
        this.width = width
        this.height = height
        this.ownsBuffer = ownsBuffer
    }

    override fun release(key: String) {
        untrackKey(key)
        val h = buffer
        if (ownsBuffer && h != null) {
            ByteBufferUtil.releaseBuffer(h)
            MemoryTracker.adjustBytes(
                MemoryTracker.getAllocatedBytes() - (width * height * 4).toLong()
            )
        }
        buffer = null
    }

    override fun getBuffer(): Buffer? {
        return buffer
    }

    override val isReleased: Boolean
        get() = buffer == null

    fun loadFromAsset(assetManager: AssetManager, path: String) {
        val byteBuffer = IntArray(2)
        // ByteBufferUtil writes the width and height into the two-slot array; rewind sets the
        // position to zero so that the int view starts at the first byte.
        val buffer = ByteBufferUtil.loadFromAsset(assetManager, path, byteBuffer).rewind() as ByteBuffer
        this.buffer = buffer.asIntBuffer()
        width = byteBuffer[0]
        height = byteBuffer[1]
        // Adds four bytes per pixel, so 256x256 adds 262144, the same amount release subtracts.
        MemoryTracker.adjustBytes(
            MemoryTracker.getAllocatedBytes() + (width * height * 4).toLong()
        )
    }

    fun loadFromPath(path: String) {
        val sizeArray = IntArray(2)
        val byteBuffer = ByteBufferUtil.loadFromPath(path, sizeArray)
        buffer = (byteBuffer.rewind() as ByteBuffer).asIntBuffer()
        width = sizeArray[0]
        height = sizeArray[1]
        MemoryTracker.adjustBytes(
            MemoryTracker.getAllocatedBytes() + (width * height * 4).toLong()
        )
    }

    companion object Companion {
        /**
         * Wraps [pixels] without taking ownership of them and registers [name] as tracked.
         */
        fun wrap(pixels: IntArray, width: Int, height: Int, name: String): IntBufferBitmap {
            BaseBitmap.trackKey(name)
            return IntBufferBitmap(IntBuffer.wrap(pixels), width, height, false)
        }

        /**
         * Creates an empty bitmap that owns the buffer loaded into it later.
         */
        fun createEmpty(): IntBufferBitmap {
            // ownsBuffer is true, so release frees the buffer that a later load call sets.
            return IntBufferBitmap(null, 0, 0, true)
        }
    }
}
