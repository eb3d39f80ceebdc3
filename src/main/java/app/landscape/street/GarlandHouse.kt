/*
 * Builds a single-room house with a garland. The room gets two windows and the door, and its wake
 * and sleep times are drawn at random once, when the rooms are added.
 */
package app.landscape.street

import app.render.Vector2
import random.RandomUtils
import effect.GarlandEffect
import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class GarlandHouse(path: String?, distance: Float) : SimpleHousePart(path, distance) {
    companion object {
        /**
         * Ranges are stored as Vector2 pairs and passed to RandomUtils.randomInRange; wake times
         * fall between 6.75 and about 7.17, sleep times between 0 and 0.5.
         */
        private val wakeTimeRange: Vector2 = Vector2(6.75f, 7.1666665f)
        private val sleepTimeRange: Vector2 = Vector2(0f, 0.5f)
    }

    lateinit var door: Door
    private lateinit var room: Room

    init {
        val garland: GarlandEffect = GarlandEffect("garland")
        garland.distance = 245f
        garland.particleCount = 2000
        garland.alpha = 0.1f
        garland.scale = 0.5f
        garland.setLayer(1)
        add(garland)
    }

    override fun doAddRooms() {
        // The room is built directly rather than through the room factory, so its timing is set by
        // hand below.
        room = Room(house, 2)

        room.wakeTime = RandomUtils.randomInRange(wakeTimeRange)
        room.sleepTime = RandomUtils.randomInRange(sleepTimeRange)

        var w: SimpleWindow = SimpleWindow(room, "w1")
        room.addChild(w)
        w = SimpleWindow(room, "w2")
        room.addChild(w)

        door = Door(room)
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-03"
        door.enterScreenPoint = Point3((683 * vectorScale).toFloat(), (1119 * vectorScale).toFloat())
        val doorController = door.controller
        doorController.maxAngle = 120f
        doorController.pivotAxis = 2
        room.addChild(door)
    }
}
