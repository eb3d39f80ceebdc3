/*
 * Builds the fifth house. When Config.logEnabled is false, init adds a smoke part with 100f and
 * 5f. doAddRooms then creates rooms w1 to w4 from the house's room factory, attaching a door with
 * its sounds, enter point, maxAngle 120 and pivotAxis 2 to the classic room w2.
 */
package app.welrivex

import app.core2.Config
import rs.lib.mp.pixi.Point3
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseFivePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    /**
     * Set only in doAddRooms; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var door: Door

    init {
        if (!Config.logEnabled) {
            HouseSmokePart.add(this, 100f, 5f, scale)
        }
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingClassic("w1")
        var living = roomFactory.livingClassic("w2")
        door = Door(living)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // Enter point is given in vector units and scaled, e.g. x is 965 * vectorScale.
        door.enterScreenPoint = Point3(965 * vectorScale, 1132 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        living.addChild(door)

        roomFactory.livingClassic("w3")
        roomFactory.livingEmpty("w4")
    }
}
