/*
 * Builds a minimal Landscape under a TestRenderer with only the ramp car lights part, then counts
 * that part's car sprites by day and at night. By day the part makes 20 cars; at night it makes
 * 21. Each car is white when its amount is positive and red otherwise.
 */
package app.downtown

import app.core2.AppContext
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class RampCarLightsLandscapeTest {
    @Test
    fun atNightThePoliceJoinsAndCarsShowHeadlightsOrTailLightsByTheirWay() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // The moment model is applied after the landscape context is created from it.
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()

        val part = RampCarLightsLandscape()
        // The anonymous landscape gives the part a view, whose doAfterAttach does nothing, and
        // adds the part to its parts.
        val landscape = object : Landscape() {
            override fun doInit() {
                // The view gives the part its vector scale; its sun glow (GL art) is left out.
                val landscape = this
                setView(object : LandscapeView(landscape) {
                    override fun doAfterAttach() {}
                })
                parts.add(part)
            }
        }
        val info = LandscapeInfo("test")
        // A manifest with nothing but a name.
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Airport\"}".byteInputStream())
        landscape.initialize(context, info)
        // The part looks for this "ramp_mc" container, and its cars show up in a container named
        // "carLights_ramp_mc".
        landscape.addChild(DisplayObjectContainer().apply { name = "ramp_mc" })

        // The sun is 30 degrees up, so attaching builds the daytime set of 20 cars.
        context.sunElevation = 30f
        landscape.attach(null)
        val cars = landscape.getChildByName("carLights_ramp_mc") as DisplayObjectContainer
        assertEquals(20, cars.children.size)

        // Night falls; the ramp reads it when the stage changes (a light change would read the
        // sun again from the place, which this test has not got).
        context.sunElevation = -20f
        // The size change recorded on the delta is what makes apply update the ramp.
        context.requestDelta().sizeChanged = true
        context.apply()
        assertEquals(21, cars.children.size)
        for (car in cars.children) {
            car as SizedSprite
            // White, 0xffffff, is expected for cars with a positive amount, and red, 0xff0000, for
            // all others.
            assertEquals(if (car.amount > 0) 0xffffff else 0xff0000, car.color)
        }
    }
}
