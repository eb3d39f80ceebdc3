/*
 * Builds the rooms of an attic house. Windows are created through the house's room factory by
 * their ids "w1" to "w9". A door is placed in a separately built room and set up with sounds, an
 * enter point and a swing limit.
 */
package app.landscape.street

import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow
import rs.lib.mp.pixi.Point3

class AtticHouse(path: String?, distance: Float) : SimpleHousePart(path, distance) {
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        val room1: Room = roomFactory.atticClassic("w1")
        room1.addChild(SimpleWindow(room1, "w2"))
        roomFactory.atticClassic("w3")
        val room4: Room = roomFactory.livingClassic("w4")
        roomFactory.windowClassic(room4, "w5")
        val room6: Room = roomFactory.livingClassic("w6")
        roomFactory.windowClassic(room6, "w7")
        roomFactory.livingClassic("w8")
        roomFactory.livingClassic("w9")
        val room10 = Room(house, 1)
        door = Door(room10)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // The enter point's coordinates are scaled by vectorScale, so with a vectorScale of 0.5
        // each 1103 becomes 551.5.
        door.enterScreenPoint = Point3((1103.0 * vectorScale).toFloat(), (1103.0 * vectorScale).toFloat())
        door.enterRadius = 8
        door.controller.maxAngle = 120.0f
        door.controller.pivotAxis = 2
        room10.addChild(door)
    }
}
