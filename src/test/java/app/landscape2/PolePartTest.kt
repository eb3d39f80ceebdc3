/*
 * A Robolectric test of PoleGroup as a part of a minimal Landscape. It gives the group art in
 * which the poles_mc container holds a pole2_mc pole, and that pole holds body_mc and light_mc. It
 * checks that the light's visibility follows the context's sun elevation, hidden at 30 and shown
 * at -20. Finally it disposes the landscape and checks that the group is disposed and left with no
 * children.
 */
package app.landscape2

import app.core2.AppContext
import landscape.LandscapeContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class PolePartTest {
    @Test
    fun poleLightShowsAtNightAndTheLandscapeDisposesThePoles() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()

        val group = PoleGroup()
        val landscape = object : Landscape() {
            override fun doInit() {
                parts.add(group)
            }
        }
        // The landscape is initialized before its art is added, and attached only after that.
        landscape.initialize(context, LandscapeInfo("test"))
        // The landscape's art: the group's first pole, with its body and its light.
        val pole = DisplayObjectContainer().apply { name = POLE_NAME }
        pole.addChild(DisplayObjectContainer().apply { name = "body_mc" })
        val light = DisplayObjectContainer().apply { name = "light_mc" }
        pole.addChild(light)
        val poles = DisplayObjectContainer().apply { name = GROUP_NAME }
        poles.addChild(pole)
        landscape.addChild(poles)

        // Set before attach, so the light starts out hidden.
        context.sunElevation = 30f
        landscape.attach(null)
        assertFalse(light.isVisible)

        // Night falls; the poles read it on the next change they follow (a season change does
        // not read the sun again from the place).
        context.sunElevation = -20f
        context.requestDelta().season = true
        // apply() delivers the delta requested on the line above, and the poles then read the new
        // elevation.
        context.apply()
        assertTrue(light.isVisible)

        landscape.dispose()
        assertTrue(group.isDisposed)
        // Disposal empties the group as well as flagging it.
        assertTrue(group.children.isEmpty())
    }

    companion object {
        const val GROUP_NAME = "poles_mc"
        const val POLE_NAME = "pole2_mc"
    }
}
