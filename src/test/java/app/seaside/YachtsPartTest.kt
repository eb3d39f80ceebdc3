package app.seaside

import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertEquals(10f, part.speed, 0f)
    }

    /**
     * A yacht set at its channel's screen edge, as Yacht.launch does, sails on at YachtsPart's calm
     * speed across the near channel in minutes, on the sea between the horizon and Sea.seaY.
     */
    @Test
    fun aYachtCrossesTheNearChannelInMinutes() {
        val part = YachtsPart()
        part.context = LandscapeContext(null, MomentModel(Location(YoModel.locationManager, "test"), "test"), SoundManager())
        val channel = Sea.channels[0]
        val boat = Boat(DisplayObjectContainer())
        boat.projector = Sea().parallax
        boat.worldZ = channel.maxZ
        boat.speed = part.speed
        boat.setScreenX(channel.minX)
        boat.worldY = Sea.seaY
        val motion = ScrollAction(boat).apply { startX = channel.minX; endX = channel.maxX; start() }
        motion.tick(1000)
        assertTrue(motion.isRunning)
        assertTrue(boat.y > 150f && boat.y < Sea.seaY)
        repeat(300) { motion.tick(1000) }
        assertFalse(motion.isRunning)
    }
}
