/*
 * Turns atlas region tables into TextureAtlas frames. One test builds a small FlatBuffers atlas
 * file by hand and checks the parsed frames. The other loads the UI atlas for the current screen
 * resolution and compares two icon sets loaded by prefix with the same frames looked up by name.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.core2.AppContext
import app.device.BinAtlasLoadTask
import app.device.MpFbTextureAtlas
import app.texture.Layer
import com.google.flatbuffers.FlatBufferBuilder
import device.ScreenResolution
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextureAtlasTest {
    /** Writes an atlas file with two regions, one of them nine-sliced, the way the atlas tool does. */
    private fun writeAtlas(file: File) {
        val b = FlatBufferBuilder(256)
        fun region(vararg fields: String?): Int {
            // Strings are written as offsets before the table starts, as FlatBuffers requires; a
            // null field keeps offset 0 and is left out of the table.
            val offsets = fields.map { if (it == null) 0 else b.createString(it) }
            b.startTable(7)
            offsets.forEachIndexed { i, o -> if (o != 0) b.addOffset(i, o, 0) }
            return b.endTable()
        }
        // Field order, as the asserts read it: name, x, y, width, height, then the left and top
        // split values.
        val button = region("button", "0", "2", "64", "32", "8", "6")
        // The sun's y and height fields are not numbers, and the test expects both to come out as
        // 0; its split fields are left out.
        val sun = region("sun", "64", "", "30", "x", null, null)
        val regions = b.createVectorOfTables(intArrayOf(button, sun))
        b.startTable(1)
        b.addOffset(0, regions, 0)
        b.finish(b.endTable())
        file.writeBytes(b.sizedByteArray())
    }

    @Test
    fun regionsOfAnAtlasFileBecomeFramesOfItsTexture() {
        val file = File.createTempFile("atlas", ".bin")
        writeAtlas(file)
        val texture = Texture(TextureManager(TestRenderer()), GLES20.GL_TEXTURE_2D)

        val atlas = TextureAtlas(texture, MpFbTextureAtlas.parse(file.readBytes()))
        file.delete()

        val button = checkNotNull(atlas.findRegion("button"))
        assertEquals(texture, button.texture)
        assertEquals(2f, button.frame.y, 0f)
        assertEquals(64f, button.frame.width, 0f)
        assertEquals(8, button.frame.splitLeft)
        assertEquals(6, button.frame.splitTop)
        val sun = checkNotNull(atlas.getFrame("sun"))
        assertEquals(64f, sun.x, 0f)
        assertEquals(0f, sun.y, 0f)
        assertEquals(0f, sun.height, 0f)
        assertEquals(listOf("button", "sun"), atlas.listNamesWithPrefix(""))
    }

    /** The UI atlas has a small and a large weather icon an icon id, and a prefix loads one set alone. */
    @Test
    fun theUiAtlasLoadsTheSmallAndTheLargeWeatherIconsApartInIconOrder() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val task = BinAtlasLoadTask(Layer.atlasNameFor(ScreenResolution.current()), "ui")
        task.start()
        val atlas = TextureAtlas(Texture(TextureManager(TestRenderer()), GLES20.GL_TEXTURE_2D), task.getResult() as MpFbTextureAtlas)

        for (prefix in listOf("weather_icons", "weather_icons_large")) {
            // For each prefix, load must return the frames for ids 00 to 24, in that order,
            // matching getFrame on the prefix plus the two-digit id.
            assertEquals(prefix, (0..24).map { atlas.getFrame(prefix + "%02d".format(it)) }, atlas.load(prefix).map { it.frame })
        }
    }
}
