/*
 * Builds the cafe house: seven classic living rooms on windows w1 to w7 and a cafe room on window
 * w8 with the entrance door. A BalconyPart is added as a child part when the house part is
 * constructed.
 */
package landscape.firstline

import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class CafeHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    private val balconyPart = BalconyPart()
    lateinit var cafeRoom: Room
        private set
    lateinit var door: Door

    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        roomFactory.livingClassic("w6")
        roomFactory.livingClassic("w7")

        var room = Room(house, 2)
        cafeRoom = room
        room.wakeTime = 9f
        room.sleepTime = 1f
        room.addChild(SimpleWindow(room, "w8"))

        val d = Door(room)
        d.openSoundName = "door_open-02"
        d.closeSoundName = "door_close-01"
        // The enter point scales with vectorScale, e.g. 900, 2294 at a scale of 2.
        d.enterScreenPoint = Point3(450*vectorScale, 1147*vectorScale)
        d.controller.maxAngle = 120f
        d.controller.pivotAxis = 2
        room.addChild(d)
        door = d
    }

    init {
        add(balconyPart)
    }
}
