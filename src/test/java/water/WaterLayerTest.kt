/*
 * Builds a sea landscape under Robolectric with a TestRenderer that draws nothing, puts a
 * WaterLayer on its view and renders that layer once, then checks the layer's state. The helper
 * keeps the renderer, context and landscape in fields so that the test can reach the landscape's
 * play state afterwards. The test then checks how the wind's strength sets the wave values in
 * params and params2, and that a WaterListener's activity follows the landscape's play state.
 */
package water

import app.core2.AppContext
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class WaterLayerTest {
    private lateinit var renderer: TestRenderer
    private lateinit var context: LandscapeContext
    private lateinit var landscape: Landscape

    /** A sea landscape whose water layer has drawn its first frame (the renderer draws nothing). */
    private fun createWater(): WaterLayer {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        renderer = TestRenderer()
        renderer.stage = PixiStage(renderer)
        context = LandscapeContext(renderer, momentModel, SoundManager())
        // The moment is applied before the landscape is initialized with the context that holds
        // it.
        momentModel.apply()
        landscape = object : Landscape() {
            override fun doInit() {
                val landscape = this
                setView(object : LandscapeView(landscape) {
                    override fun doAfterAttach() {}
                })
            }
        }
        val info = LandscapeInfo("test")
        // This manifest's water entry has type "ocean", which the test expects to come out as
        // WaterKind.LIQUID.
        info.manifest = LandscapeManifestIo.loadJson(
            "{\"name\":\"Sea\",\"water\":{\"type\":\"ocean\",\"waveHeight\":0.5,\"waveFrequency\":1}}".byteInputStream()
        )
        landscape.initialize(context, info)
        renderer.stage.addChild(landscape)
        landscape.attach(null)
        // The layer is built on the view that doInit set, so the landscape must be initialized and
        // attached before this line.
        val water = WaterLayer(landscape.view)
        water.reflection = LandscapeReflection(context)
        water.setSize(400f, 200f)
        landscape.addChild(water)
        // This single render is the frame after which the test expects isInitialized to be true.
        water.render(renderer, renderer.projectionMatrix)
        return water
    }

    @Test
    fun wavesRiseWithTheWindAndTheLayerPlaysOnlyWithItsLandscape() {
        val water = createWater()
        assertTrue(water.isInitialized)
        assertEquals(WaterLayer.WaterKind.LIQUID, water.waterKind)

        // Index 2 is read from both arrays: params[2] follows the strength directly (0.03 at calm,
        // 1 at the cap), while params2[2] is only compared between calm and storm.
        water.setWindStrength(0f)
        val calm = water.params2[2]
        assertEquals(0.03f, water.params[2], 0.0001f)
        water.setWindStrength(15f)
        val storm = water.params2[2]
        assertTrue(storm > calm)
        // the wind's strength is capped at 1 (a wind of about 19 m/s or more)
        water.setWindStrength(40f)
        assertEquals(1f, water.params[2], 0.0001f)

        // The listener takes its activity from the landscape it listens to: it is inactive while
        // the landscape is stopped and changes with each setPlay call.
        val listener = WaterListener(context, 4, 4)
        water.setListener(listener)
        assertFalse(listener.isActive())
        landscape.setPlay(true)
        assertTrue(listener.isActive())
        landscape.setPlay(false)
        assertFalse(listener.isActive())
    }
}
