/*
 * Builds a flat house: four single-window rooms w1 to w4, one living room with windows w5 and w6,
 * a room with window w7 and the entrance door, and a room with windows w8 to w10. The last two
 * rooms each draw their own wake and sleep times from the companion ranges, so they can differ
 * from each other.
 */
package landscape.firstline

import random.RandomUtils
import app.render.Vector2
import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class FlatHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        
        // Created without a window id; its windows w5 and w6 are added next.
        val livingRoom = roomFactory.livingClassic()
        roomFactory.addSimpleWindow(livingRoom, "w5")
        roomFactory.addSimpleWindow(livingRoom, "w6")

        var room = Room(house, 2)
        room.wakeTime = RandomUtils.randomFloat(wakeRange)
        room.sleepTime = RandomUtils.randomFloat(sleepRange)
        room.addChild(SimpleWindow(room, "w7"))
        val d = Door(room)
        d.openSoundName = "door_open-02"
        d.closeSoundName = "door_close-02"
        d.enterScreenPoint = Point3(180*vectorScale, 1157*vectorScale)
        d.controller.maxAngle = 120f
        d.controller.pivotAxis = 2
        room.addChild(d)
        door = d
        // The variable is reused for the last room, while door stays with the room on window w7.
        room = Room(house, 2)
        room.wakeTime = RandomUtils.randomFloat(wakeRange)
        room.sleepTime = RandomUtils.randomFloat(sleepRange)
        room.addChild(SimpleWindow(room, "w8"))
        room.addChild(SimpleWindow(room, "w9"))
        room.addChild(SimpleWindow(room, "w10"))
    }

    companion object {
        private val wakeRange = Vector2(8.5f, 9.1f)
        private val sleepRange = Vector2(19f, 19.5f)
    }
}
