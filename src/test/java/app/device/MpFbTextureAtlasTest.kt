package app.device

import com.google.flatbuffers.FlatBufferBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MpFbTextureAtlasTest {
    /** Writes an atlas file with two regions, one of them nine-sliced, the way the atlas tool does. */
    private fun writeAtlas(file: File) {
        val b = FlatBufferBuilder(256)
        fun region(vararg fields: String?): Int {
            val offsets = fields.map { if (it == null) 0 else b.createString(it) }
            b.startTable(7)
            offsets.forEachIndexed { i, o -> if (o != 0) b.addOffset(i, o, 0) }
            return b.endTable()
        }
        val button = region("button", "0", "0", "64", "32", "8", "6")
        val sun = region("sun", "64", "", "30", "x", null, null)
        val regions = b.createVectorOfTables(intArrayOf(button, sun))
        b.startTable(1)
        b.addOffset(0, regions, 0)
        b.finish(b.endTable())
        file.writeBytes(b.sizedByteArray())
    }

    @Test
    fun regionsReadBackFromFile() {
        val file = File.createTempFile("atlas", ".bin")
        writeAtlas(file)

        val atlas = MpFbTextureAtlas.parse(file.readBytes())

        assertEquals(2, atlas.regionCount())
        val button = atlas.region(0)
        assertEquals("button", button.name())
        assertEquals("64", button.width())
        assertEquals("8", button.splitX())
        val sun = atlas.region(1)
        assertEquals("sun", sun.name())
        assertEquals("", sun.top())
        assertNull(sun.splitY())
        file.delete()
    }
}
