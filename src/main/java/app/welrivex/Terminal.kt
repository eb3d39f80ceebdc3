/*
 * Builds the station house's rooms: two empty living rooms and a classic hall, whose three doors
 * addDoor sets up alike, differing only in x, and keeps in door1..door3.
 */
package app.welrivex

import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.SimpleHousePart

/**
 * The station building, with its three street doors that travellers go in and out of.
 */
class Terminal(path: String, scale: Float) : SimpleHousePart(path, scale) {
    /**
     * Set only by doAddRooms; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var door1: Door
    lateinit var door2: Door
    lateinit var door3: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory
        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
        val hall = roomFactory.livingClassic("w3")
        door1 = addDoor(hall, 520f)
        door2 = addDoor(hall, 575f)
        door3 = addDoor(hall, 630f)
    }

    private fun addDoor(room: yo.lib.gl.town.house.Room, x: Float): Door {
        val door = Door(room)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        // The entry point is in art units scaled by vectorScale, e.g. door2 at 575 * vectorScale,
        // 1152 * vectorScale.
        door.enterScreenPoint = Point3(x * vectorScale, 1152 * vectorScale)
        door.enterRadius = 8
        door.controller.maxAngle = 120f
        door.controller.pivotAxis = 2
        room.addChild(door)
        return door
    }
}
