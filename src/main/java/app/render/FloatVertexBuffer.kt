package app.render

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Vertex data in native memory, read by GL straight from client memory (no buffer object).
 */
class FloatVertexBuffer(capacity: Int) {
    private var buffer: FloatBuffer? =
        ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** True once data has been uploaded, until dispose. */
    var isInitialized = false
        private set

    private fun requireBuffer(): FloatBuffer = checkNotNull(buffer) { "FloatVertexBuffer is disposed" }

    fun capacity(): Int = requireBuffer().capacity()

    fun position(index: Int): FloatBuffer {
        val b = requireBuffer()
        b.position(index)
        return b
    }

    fun put(data: FloatArray) {
        requireBuffer().put(data)
        isInitialized = true
    }

    @JvmOverloads
    fun upload(data: FloatArray, offset: Int = 0, count: Int = data.size) {
        val b = requireBuffer()
        b.position(0)
        b.put(data, offset, count)
        b.position(0)
        isInitialized = true
    }

    /** Attributes read client memory, so no array buffer object may stay bound. */
    fun bind(unit: Int) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    fun dispose() {
        buffer = null
        isInitialized = false
    }
}
