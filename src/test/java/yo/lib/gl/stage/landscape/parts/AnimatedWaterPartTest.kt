/*
 * Checks under Robolectric how AnimatedWaterPart colours its water sheet from distance,
 * temperature and wind. Each test builds the same minimal scene: a MomentModel for a test
 * location, a TestRenderer with a bare PixiStage, a LandscapeContext, and an anonymous Landscape
 * whose doInit installs a view and adds the water part. After attach, the part's per-vertex colour
 * offsets are read and compared before and after a weather change. A weather change reaches the
 * part only after requestDelta().weather is flagged and apply() is called.
 */
package yo.lib.gl.stage.landscape.parts

import app.core2.AppContext
import landscape.LandscapeContext
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AnimatedWaterPartTest {
    /** Red + green + blue of the vertex colour i of the sheet. */
    private fun FloatArray.rgb(i: Int) = this[i * 4] + this[i * 4 + 1] + this[i * 4 + 2]

    @Test
    fun waterFadesIntoTheAirFarAwayAndTurnsIcyInTheCold() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // A standalone location and moment model. The first apply() hands a starting moment to
        // listeners before the landscape is built.
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        // a plain stage: the sky's layers and the sun glow (GL art) are left out
        renderer.stage = PixiStage(renderer)
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        val part = AnimatedWaterPart("water")
        // The anonymous landscape adds the part to parts inside doInit, so the part is set up by
        // landscape.initialize.
        val landscape = object : Landscape() {
            override fun doInit() {
                val landscape = this
                setView(object : LandscapeView(landscape) {
                    override fun doAfterAttach() {}
                })
                parts.add(part)
            }
        }
        val info = LandscapeInfo("test")
        // A manifest with just a name; the landscape needs one to initialize.
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Sea\"}".byteInputStream())
        landscape.initialize(context, info)
        renderer.stage.addChild(landscape)
        // Sets the part's near and far distances, 200 and 4000. Colouring by distance uses this
        // range.
        part.setDistanceRange(200f, 4000f)
        momentModel.weather.temperature.value = 15f
        // Attaching with no argument makes the part compute its first colours from the current
        // weather: 15 °C here.
        landscape.attach(null)

        // Live array: it is read again after apply() below, without fetching it anew.
        val colors = part.water.colorSheet.colorOffsets
        val air = context.waterColors.baseColor
        // Splits the packed 0xRRGGBB air colour into its channels, sums them and divides by 255 to
        // match the sheet's 0..1 scale. White, 0xffffff, gives 3.0.
        val airRgb = (((air shr 16) and 0xff) + ((air shr 8) and 0xff) + (air and 0xff)) / 255f
        // The back edge (top vertices 0, 1) is covered more by the air's colour than the front
        // edge (bottom vertices 2, 3).
        assertTrue(abs(colors.rgb(0) - airRgb) < abs(colors.rgb(3) - airRgb))
        // The colour varies only from back to front: the two top vertices share one colour and the
        // two bottom vertices another.
        assertTrue(colors.rgb(0) == colors.rgb(1) && colors.rgb(2) == colors.rgb(3))
        // The front colour at 15 °C, the reference for the frost check.
        val warmFront = colors.rgb(3)

        // Ten degrees of frost cover the water with ice, brighter than the sea's blue.
        momentModel.weather.temperature.value = -10f
        // Flags the weather in the next delta so that apply() announces the changed temperature to
        // the part.
        momentModel.requestDelta().weather = true
        momentModel.apply()
        assertTrue(colors.rgb(3) > warmFront)
    }

    /** The sea's colour follows the wind: a storm of 20 m/s gives it another colour than a calm. */
    @Test
    fun theSeaChangesItsColourWithTheWind() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        renderer.stage = PixiStage(renderer)
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        val part = AnimatedWaterPart("water")
        val landscape = object : Landscape() {
            override fun doInit() {
                val landscape = this
                setView(object : LandscapeView(landscape) {
                    override fun doAfterAttach() {}
                })
                parts.add(part)
            }
        }
        val info = LandscapeInfo("test")
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Sea\"}".byteInputStream())
        landscape.initialize(context, info)
        renderer.stage.addChild(landscape)
        part.setDistanceRange(200f, 4000f)
        momentModel.weather.temperature.value = 15f
        // A calm, 0 m/s, as the reference before the storm.
        momentModel.weather.wind.speed.value = 0f
        landscape.attach(null)
        val colors = part.water.colorSheet.colorOffsets
        // The front edge's sum at calm, compared after the wind change.
        val calmFront = colors.rgb(3)

        momentModel.weather.wind.speed.value = 20f
        momentModel.requestDelta().weather = true
        momentModel.apply()
        // Only a difference is checked, not the direction of the change.
        assertTrue(colors.rgb(3) != calmFront)
    }
}
