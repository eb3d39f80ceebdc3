package app.seaside

import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.ScrollAction
import rs.lib.mp.pixi.DisplayObjectContainer
import sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class YachtsPartTest {
    /** With no wind in the weather the yachts sail at the calm speed, not at NaN. */
    @Test
    fun yachtsSailAtTheCalmSpeedWhenTheWeatherGivesNoWind() {
        val part = YachtsPart()
        part.context = LandscapeContext(null, MomentModel(Location(YoModel.locationManager, "test"), "test"), SoundManager())
        assertEquals(1f, part.speed, 0f)
    }

    /** A yacht set at its channel's screen edge, as Yacht.launch does, sails on; it does not finish on its first tick. */
    @Test
    fun aBoatLaunchedAtTheChannelEdgeSailsOn() {
        val boat = Boat(DisplayObjectContainer())
        boat.projector = Sea().parallax
        boat.worldZ = 400f
        boat.speed = 2f
        boat.setScreenX(100f)
        val motion = ScrollAction(boat).apply { startX = 100f; endX = 900f; start() }
        motion.tick(1000)
        assertTrue(motion.isRunning)
        assertTrue(boat.getScreenX() > 100f)
    }
}
