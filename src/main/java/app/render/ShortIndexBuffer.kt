package app.render

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * Triangle indices in native memory, read by GL straight from client memory (no buffer object).
 */
class ShortIndexBuffer(capacity: Int) {
    private var buffer: ShortBuffer? =
        ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder()).asShortBuffer()

    private var uploaded = 0

    private fun requireBuffer(): ShortBuffer = checkNotNull(buffer) { "ShortIndexBuffer is disposed" }

    fun capacity(): Int = requireBuffer().capacity()

    /** The number of indices last uploaded. */
    fun count(): Int = uploaded

    fun position(index: Int): ShortBuffer {
        val b = requireBuffer()
        b.position(index)
        return b
    }

    fun put(data: ShortArray) {
        requireBuffer().put(data)
        uploaded = data.size
    }

    fun upload(data: ShortArray) {
        val b = requireBuffer()
        b.position(0)
        b.put(data)
        b.position(0)
        uploaded = data.size
    }

    /** Indices are read from client memory, so no element buffer object may stay bound. */
    fun bind(unit: Int) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    fun dispose() {
        buffer = null
    }
}
