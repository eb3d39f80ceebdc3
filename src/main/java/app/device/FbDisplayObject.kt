package app.device

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A node of a sprite tree file, a FlatBuffers table:
 * `table DisplayObject { name, type, x, y, pivotX, pivotY, alpha, rotation, isKey: string;
 * region: Region; children: [DisplayObject]; cells: [Region]; }`.
 * Values are text; missing ones are null. type is "image", "movieClip" or absent for a layer.
 */
class FbDisplayObject : Table() {
    fun init(i: Int, buffer: ByteBuffer): FbDisplayObject {
        __reset(i, buffer)
        return this
    }

    private fun text(field: Int): String? {
        val o = __offset(4 + 2 * field)
        return if (o != 0) __string(o + bb_pos) else null
    }

    fun getName(): String? = text(0)
    fun getType(): String? = text(1)
    fun getX(): String? = text(2)
    fun getY(): String? = text(3)
    fun getPivotX(): String? = text(4)
    fun getPivotY(): String? = text(5)
    fun getAlpha(): String? = text(6)
    fun getRotation(): String? = text(7)
    fun getIsKey(): String? = text(8)

    fun getRegion(): FbRegion? {
        val o = __offset(4 + 2 * 9)
        return if (o != 0) FbRegion().init(__indirect(o + bb_pos), bb) else null
    }

    fun getChildCount(): Int = vectorLength(10)

    fun getChildAt(i: Int): FbDisplayObject =
        FbDisplayObject().init(__indirect(__vector(__offset(4 + 2 * 10)) + i * 4), bb)

    fun getCellCount(): Int = vectorLength(11)

    fun getCell(i: Int): FbRegion = FbRegion().init(__indirect(__vector(__offset(4 + 2 * 11)) + i * 4), bb)

    private fun vectorLength(field: Int): Int {
        val o = __offset(4 + 2 * field)
        return if (o != 0) __vector_len(o) else 0
    }

    companion object {
        fun parse(bytes: ByteArray): FbDisplayObject {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return FbDisplayObject().init(buffer.getInt(buffer.position()) + buffer.position(), buffer)
        }
    }
}
