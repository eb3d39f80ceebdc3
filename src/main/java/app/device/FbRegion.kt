package app.device

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * A rectangle of a sprite tree's texture, in pixels (as text), a FlatBuffers table:
 * `table Region { x, y, width, height: string; }`.
 */
class FbRegion : Table() {
    fun init(i: Int, buffer: ByteBuffer): FbRegion {
        __reset(i, buffer)
        return this
    }

    private fun text(field: Int): String {
        val o = __offset(4 + 2 * field)
        return if (o != 0) __string(o + bb_pos) else "0"
    }

    fun getX(): String = text(0)
    fun getY(): String = text(1)
    fun getWidth(): String = text(2)
    fun getHeight(): String = text(3)
}
