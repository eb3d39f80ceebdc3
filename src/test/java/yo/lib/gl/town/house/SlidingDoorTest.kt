package yo.lib.gl.town.house

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class SlidingDoorTest {

    @Test
    fun houseDoorSwingsToItsMaxAngleAndShutsAgain() {
        val leaf = DisplayObjectContainer()
        val door = SlidingDoor(leaf)
        door.maxAngle = 120f
        door.open()
        door.tick()
        // 540 degrees a second at 33 ms a step: the first tick swings it 17.82 degrees.
        assertTrue(door.isOpen)
        assertEquals(-(17.82f - 90f) / 90f, leaf.customTransform!![0], 0.001f)
        repeat(10) { door.tick() }
        // It stops at 120 degrees, seen edge-on past square: the leaf is mirrored to a third.
        assertEquals(-1 / 3f, leaf.customTransform!![0], 0.001f)
        door.close()
        repeat(10) { door.tick() }
        assertFalse(door.isOpen)
        assertEquals(1f, leaf.customTransform!![0], 0.001f)
    }
}
