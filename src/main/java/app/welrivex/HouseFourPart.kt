/*
 * Builds the fourth house. When Config.logEnabled is false, init adds a smoke part with 30f and
 * 5f. doAddRooms creates classic rooms w1 to w3 and hangs a door on w3 with the -02 sounds,
 * maxAngle 120 and pivotAxis 1.
 */
package app.welrivex

import app.core2.Config
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart
import rs.lib.mp.pixi.Point3

class HouseFourPart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    /**
     * Assigned only inside doAddRooms, so it throws if read before the rooms are added.
     */
    lateinit var door: Door

    init {
        if (!Config.logEnabled) {
            HouseSmokePart.add(this, 30f, 5f, scale)
        }
    }

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        var living = roomFactory.livingClassic("w3")
        door = Door(living)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = Point3(820 * vectorScale, 1154 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 1
        living.addChild(door)
    }
}
