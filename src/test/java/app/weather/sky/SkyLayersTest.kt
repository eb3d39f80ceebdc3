/*
 * Checks how the cloud kinds in the moment model's weather decide which sky layers show. A small
 * cloud atlas is built in memory as a flatbuffer and parsed the way atlas files are. The cloud
 * sprites and the overcast layer share one sky model and are put on a stage. Each weather change
 * goes through the moment model's delta and apply, then the sky model's validate. After that, the
 * test checks whether the first child of each layer is visible.
 */
package app.weather.sky

import android.opengl.GLES20
import app.core2.AppContext
import app.sky.SkyModel
import landscape.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureManager
import app.device.MpFbTextureAtlas
import com.google.flatbuffers.FlatBufferBuilder
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class SkyLayersTest {
    /** An atlas of the five cloud sprites, 100 x 40 each, in the form of the atlas files. */
    private fun cloudAtlas(texture: Texture): TextureAtlas {
        // The 256 bytes are only a starting size; the builder grows as strings and tables are
        // added.
        val b = FlatBufferBuilder(256)
        val regions = listOf("a1", "b", "c", "c2", "j").mapIndexed { i, name ->
            val offsets = listOf(name, "${i * 100}", "0", "100", "40").map { b.createString(it) }
            b.startTable(7)
            offsets.forEachIndexed { j, o -> b.addOffset(j, o, 0) }
            b.endTable()
        }
        // The root table holds the vector of region tables in its field 0. Finish writes the root
        // offset that parse starts from.
        val vector = b.createVectorOfTables(regions.toIntArray())
        b.startTable(1)
        b.addOffset(0, vector, 0)
        b.finish(b.endTable())
        return TextureAtlas(texture, MpFbTextureAtlas.parse(b.sizedByteArray()))
    }

    /**
     * The weather's clouds reach the sky's layers through the landscape context and the sky
     * model: light clouds show the cloud row, an overcast sky shows the overcast instead, and a
     * passing overcast that clears toward light clouds shows both.
     */
    @Test
    fun cloudCoverPicksTheCloudRowOrTheOvercast() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        val sky = SkyModel(context)
        val textures = TextureManager(renderer)
        val texture = Texture(textures, GLES20.GL_TEXTURE_2D)
        // as a loaded texture is
        textures.add(texture)
        val clouds = CloudSprites(sky, cloudAtlas(texture))
        val overcast = OvercastLayer(sky, texture)
        val stage = PixiStage(renderer)
        stage.addChild(clouds)
        stage.addChild(overcast)
        val cloudRow = clouds.getChildAt(0)
        val overcastSheets = overcast.getChildAt(0)

        // Sets the current and next cloud kinds and the transition phase, marks only the weather
        // as changed, applies it, and validates the sky so visibility is current before each
        // check.
        fun weather(now: String, next: String?, phase: Float) {
            val weatherSky = momentModel.weather.sky
            weatherSky.clouds.value = now
            weatherSky.cloudsNext.value = next
            weatherSky.setCloudsTransitionPhase(phase)
            momentModel.requestDelta().weather = true
            momentModel.apply()
            sky.validate()
        }

        weather("partlyCloudy", null, 0f)
        assertTrue(cloudRow.isVisible)
        assertFalse(overcastSheets.isVisible)

        weather("overcast", null, 0f)
        assertFalse(cloudRow.isVisible)
        assertTrue(overcastSheets.isVisible)

        // Halfway (phase 0.5) from overcast toward fair, both layers show.
        weather("overcast", "fair", 0.5f)
        assertTrue(cloudRow.isVisible)
        assertTrue(overcastSheets.isVisible)

        weather("clear", null, 0f)
        assertFalse(cloudRow.isVisible)
        assertFalse(overcastSheets.isVisible)
    }
}
