/*
 * Builds an attic house that also carries chimney smoke and a garland effect. The init block
 * attaches both decorations when the part is constructed. doAddRooms later creates the rooms by id
 * through the room factory and hangs the door in room "w10".
 */
package app.landscape.street

import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow
import effect.GarlandEffect
import rs.lib.mp.pixi.Point3

class GarlandAtticHouse(path: String?, distance: Float) : SimpleHousePart(path, distance) {
    lateinit var door: Door

    init {
        HouseSmokePart.add(this, 130f, 0f, distance)
        val garland: GarlandEffect = GarlandEffect("garland")
        garland.distance = 245f
        garland.particleCount = 2000
        garland.alpha = 0.1f
        garland.scale = 0.5f
        garland.setLayer(1)
        add(garland)
    }

    override fun doAddRooms() {
        val roomFactory: RoomFactory = house.roomFactory
        // Only rooms that receive a window or the door are kept in locals.
        val room1: Room = roomFactory.atticClassic("w1")
        room1.addChild(SimpleWindow(room1, "w2"))
        roomFactory.atticClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        val room6: Room = roomFactory.livingClassic("w6")
        roomFactory.windowClassic(room6, "w7")
        val room8: Room = roomFactory.livingClassic("w8")
        roomFactory.windowClassic(room8, "w9")
        val room10: Room = roomFactory.livingClassic("w10")
        door = Door(room10)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = Point3((315.0 * vectorScale).toFloat(), (1103.0 * vectorScale).toFloat())
        // An enter radius of 0 gives this door one exact enter point, where AtticHouse,
        // SmokeBasketHouse and SmokingHouse use 8.
        door.enterRadius = 0
        door.controller.maxAngle = 120.0f
        door.controller.pivotAxis = 2
        room10.addChild(door)
    }
}
