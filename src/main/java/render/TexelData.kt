package render

import app.render.MpData
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Texel data of a small texture built in code: TexelData(size) holds size bytes, setData replaces
 * them, setMode sets how they are read (0: as they are).
 */
class TexelData(size: Int) : MpData(null) {
    private var buffer: ByteBuffer = ByteBuffer.allocateDirect(size)
    var mode = 0
        private set

    fun setData(data: ByteArray) {
        buffer = ByteBuffer.allocateDirect(data.size)
        buffer.put(data)
        buffer.position(0)
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun pixels(): Buffer? = buffer
}
