/*
 * Reads a binary texture atlas in place, without copying it into objects. parse points a table at
 * the root offset stored in the first four bytes. regionCount and region read the regions vector,
 * and each Region reads its text fields lazily from the same buffer. Missing fields come back
 * null, except name, which comes back empty.
 */
package app.device

import atlas.AtlasData
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A texture atlas description in its binary form, a FlatBuffers table:
 * `table Atlas { regions: [Region]; }` and
 * `table Region { name, left, top, width, height, splitX, splitY: string; }`.
 */
class MpFbTextureAtlas : Table(), AtlasData {

    fun init(i: Int, buffer: ByteBuffer): MpFbTextureAtlas {
        __reset(i, buffer)
        return this
    }

    override fun regionCount(): Int {
        // Field 0 of the table sits at vtable slot 4; zero means the vector is absent, so the
        // atlas has no regions.
        val o = __offset(4)
        return if (o != 0) __vector_len(o) else 0
    }

    override fun region(i: Int): AtlasData.Region {
        val o = __offset(4)
        if (o == 0 || i < 0 || i >= regionCount()) throw IndexOutOfBoundsException("region $i of ${regionCount()}")
        return Region().init(__indirect(__vector(o) + i * 4), bb)
    }

    class Region : Table(), AtlasData.Region {
        fun init(i: Int, buffer: ByteBuffer): Region {
            __reset(i, buffer)
            return this
        }

        private fun text(field: Int): String? {
            // The vtable slot of field n is 4 + 2n; for example splitY, field 6, is at slot 16.
            val o = __offset(4 + 2 * field)
            return if (o != 0) __string(o + bb_pos) else null
        }

        override fun name(): String = text(0) ?: ""
        override fun left(): String? = text(1)
        override fun top(): String? = text(2)
        override fun width(): String? = text(3)
        override fun height(): String? = text(4)
        override fun splitX(): String? = text(5)
        override fun splitY(): String? = text(6)
    }

    companion object {
        fun parse(bytes: ByteArray): MpFbTextureAtlas {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            return MpFbTextureAtlas().init(buffer.getInt(buffer.position()) + buffer.position(), buffer)
        }
    }
}
