/*
 * Builds a plain house with chimney smoke added at construction and five living rooms created by
 * the room factory, the last of which holds the door.
 */
package app.landscape.street

import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import rs.lib.mp.pixi.Point3

class SmokingHouse(path: String?, distance: Float) : SimpleHousePart(path, distance) {
    lateinit var door: Door

    init {
        HouseSmokePart.add(this, 100f, 5f, distance)
    }

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        // Room "w5" is created before "w4", so the door room is the last one made.
        roomFactory.livingClassic("w5")
        val room4: Room = roomFactory.livingClassic("w4")
        door = Door(room4)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        // The door's enter point is at 57 by 1100 before scaling by vectorScale.
        door.enterScreenPoint = Point3((57.0 * vectorScale).toFloat(), (1100.0 * vectorScale).toFloat())
        door.enterRadius = 8
        door.controller.maxAngle = 120.0f
        door.controller.pivotAxis = 2
        room4.addChild(door)
    }
}
