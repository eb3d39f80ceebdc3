/*
 * Builds the first house with empty rooms w1 and w2 and a classic room w3. A door on w3 has the
 * -02 sounds, maxAngle 120 and pivotAxis 2.
 */
package app.welrivex

import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

class HouseOnePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    /**
     * Lateinit; valid only after doAddRooms has run.
     */
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")

        val living = roomFactory.livingClassic("w3")
        door = Door(living)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = Point3(102 * vectorScale, 1152 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        living.addChild(door)
    }
}
