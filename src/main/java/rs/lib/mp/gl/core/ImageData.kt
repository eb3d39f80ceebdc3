package rs.lib.mp.gl.core

import app.render.MpData
import java.nio.ByteBuffer

/** Pixels written by the program byte by byte, size bytes, for a texture built from data. */
class ImageData(size: Int) : MpData(ByteBuffer.allocateDirect(size)) {
    private val bytes: ByteBuffer get() = pixels() as ByteBuffer

    fun writeBytes(data: ByteArray) {
        bytes.put(data)
    }

    fun setPosition(position: Int) {
        bytes.position(position)
    }
}
