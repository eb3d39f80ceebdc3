package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The root of a skeleton file: a FlatBuffers table that the animation engine's data parser reads.
 */
class FbArmature : Table() {
    fun init(i: Int, buffer: ByteBuffer): FbArmature {
        __reset(i, buffer)
        return this
    }

    companion object {
        fun parse(byteBuffer: ByteBuffer): FbArmature {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            return FbArmature().init(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer)
        }
    }
}
