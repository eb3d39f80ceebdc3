/*
 * Builds the second house with an empty room w1 and a classic room w2. The door on w2 has the -01
 * sounds, maxAngle 180 and pivotAxis 1.
 */
package app.welrivex

import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseTwoPart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    /**
     * Lateinit; assigned only in doAddRooms.
     */
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingEmpty("w1")
        var living = roomFactory.livingClassic("w2")
        door = Door(living)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = Point3(236 * vectorScale, 1156 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 180f
        door.controller.pivotAxis = 1
        living.addChild(door)
    }
}
