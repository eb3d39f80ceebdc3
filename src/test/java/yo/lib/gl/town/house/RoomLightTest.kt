package yo.lib.gl.town.house

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

@RunWith(RobolectricTestRunner::class)
class RoomLightTest {

    @Test
    fun roomLightsUpInTheDarkWhileItsPeopleAreAwake() {
        val house = House(LandscapePart("house"))
        val mc = DisplayObjectContainer()
        mc.addChild(DisplayObjectContainer().also { it.name = "body" })
        house.attach(mc)
        val room = Room(house, Room.TYPE_LIVING)
        room.light.timeWake = 7f
        room.light.timeSleep = 23f
        val ct = ColorMatrixUtil.identityMatrix()

        // Dusk: the window lights up in the evening, and goes dark when they go to bed.
        house.updateLight(ct, ct, 0.2f)
        house.setRealHour(21f)
        assertTrue(room.light.on)
        house.setRealHour(2f)
        assertFalse(room.light.on)

        // Broad daylight: nobody turns it on, awake or not.
        house.updateLight(ct, ct, 1f)
        house.setRealHour(12f)
        assertFalse(room.light.on)
    }
}
