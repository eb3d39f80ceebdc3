/*
 * Common base for bitmaps that expose a size, a pixel format and a pixel Buffer and are released
 * under a key; the companion counts and lists keys that are tracked but not yet untracked.
 */
package app.bitmap

import app.core2.getWorkerThread
import java.nio.Buffer

abstract class BaseBitmap {
    enum class PixelFormat {
        GRAYSCALE, RGBA
    }

    @JvmField
    var width: Int = 0
    @JvmField
    var height: Int = 0
    @JvmField
    var pixelFormat: PixelFormat

    /**
     * Tells if this bitmap is responsible for the [ByteBuffer] passed in the constructor.
     * If it is false, the [ByteBuffer] must be released outside
     */
    @JvmField
    protected var ownsBuffer: Boolean = false
    abstract val isReleased: Boolean

    init {
        // Subclass init blocks run after this one, so ByteBufferBitmap can replace this RGBA
        // default.
        pixelFormat = PixelFormat.RGBA
    }

    abstract fun getBuffer(): Buffer?

    abstract fun release(key: String)


    companion object {
        @JvmField
        var trackedCount: Long = 0
        private val trackedKeys = ArrayList<String>()

        fun dumpTrackedKeys(): String {
            val buffer = StringBuffer()
            for (s in trackedKeys) {
                buffer.append(s)
                buffer.append("\n")
            }

            return buffer.toString()
        }

        fun untrackKey(key: String) {
            getWorkerThread().post { trackedCount--; trackedKeys.remove(key) }
        }

        // Posted to the worker thread, so the count and list change in posting order; duplicate
        // keys are kept, and untrackKey removes one copy.
        fun trackKey(key: String) {
            getWorkerThread().post { trackedCount++; trackedKeys.add(key) }
        }
    }
}
