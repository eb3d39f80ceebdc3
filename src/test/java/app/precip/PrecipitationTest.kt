package app.precip

import android.opengl.GLES20
import app.core2.AppContext
import app.texture.AssetHub
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureManager
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class PrecipitationTest {
    /**
     * The rain follows the weather through the landscape context: its intensity sets the density
     * of the streaks (a heavy rain four times a light one) and their alpha; snow hides the rain.
     */
    @Test
    fun rainIntensitySetsTheStreaksAndSnowStopsThem() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        val stage = AssetHub(renderer)
        renderer.stage = stage
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        // the shared rain texture, as once loaded
        stage.resources().taskGroup
        stage.atlases().rain().setTexture(Texture(TextureManager(renderer), GLES20.GL_TEXTURE_2D))

        fun weather(mode: String, intensity: String) {
            val precipitation = momentModel.weather.sky.precipitation
            precipitation.mode = mode
            precipitation.intensity = intensity
            momentModel.requestDelta().weather = true
            momentModel.apply()
        }

        weather("rain", "light")
        val rain = RainBox(context)
        stage.addChild(rain)
        val sheet = rain.sheet
        assertTrue(sheet.isVisible)
        val lightDensity = sheet.density
        val lightAlpha = sheet.alpha

        weather("rain", "heavy")
        assertEquals(4 * lightDensity, sheet.density, 1e-4f)
        assertTrue(sheet.alpha > lightAlpha)

        weather("snow", "regular")
        assertFalse(sheet.isVisible)
    }

    /**
     * A hidden rain or snow box on the stage still hears the weather; it builds its sheet only
     * when it is first shown, and the sheet then shows the weather of that time.
     */
    @Test
    fun weatherChangeBeforeTheBoxIsShownWaitsForItsSheet() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        val stage = AssetHub(renderer)
        renderer.stage = stage
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        stage.resources().taskGroup
        stage.atlases().rain().setTexture(Texture(TextureManager(renderer), GLES20.GL_TEXTURE_2D))
        stage.atlases().snow().setTexture(Texture(TextureManager(renderer), GLES20.GL_TEXTURE_2D))

        val rain = RainBox(context)
        rain.isVisible = false
        stage.addChild(rain)
        val snow = SnowBox(context)
        snow.isVisible = false
        stage.addChild(snow)
        val precipitation = momentModel.weather.sky.precipitation
        precipitation.mode = "rain"
        precipitation.intensity = "light"
        momentModel.requestDelta().weather = true
        momentModel.apply()

        stage.removeChild(rain)
        rain.isVisible = true
        stage.addChild(rain)
        assertTrue(rain.sheet.isVisible)
    }

    /** Hiding a playing rain box on the stage stops its content; showing it brings it back. */
    @Test
    fun hidingTheBoxOnTheStageStopsItsContent() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        val stage = AssetHub(renderer)
        renderer.stage = stage
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        stage.resources().taskGroup
        stage.atlases().rain().setTexture(Texture(TextureManager(renderer), GLES20.GL_TEXTURE_2D))

        val rain = RainBox(context)
        stage.addChild(rain)
        rain.setPlay(true)
        rain.isVisible = false
        assertFalse(rain.isContentPlay())
        rain.isVisible = true
        assertTrue(rain.isContentVisible() && rain.isContentPlay())
    }
}
