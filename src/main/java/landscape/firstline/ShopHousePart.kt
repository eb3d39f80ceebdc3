/*
 * Builds the shop house: an attic window w0, six classic living rooms w1 to w6, and a room named
 * "shop" with window w7. The shop room wakes at 9, sleeps at 23 and owns the entrance door.
 */
package landscape.firstline

import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.gl.town.house.window.SimpleWindow

class ShopHousePart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    lateinit var door: Door
    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.atticClassic("w0")
        roomFactory.livingClassic("w1")
        roomFactory.livingClassic("w2")
        roomFactory.livingClassic("w3")
        roomFactory.livingClassic("w4")
        roomFactory.livingClassic("w5")
        roomFactory.livingClassic("w6")

        var room = Room(house, 2)
        room.name = "shop"
        room.wakeTime = 9f
        room.sleepTime = 23f
        room.addChild(SimpleWindow(room, "w7"))

        val d = Door(room)
        d.openSoundName = "door_open-03"
        d.closeSoundName = "door_close-01"
        // The enter point scales with vectorScale, e.g. 188, 2282 at a scale of 2. Unlike the cafe
        // and flat doors, this door also sets enterRadius.
        d.enterScreenPoint = Point3(94*vectorScale, 1141*vectorScale)
        d.enterRadius = 4
        d.controller.maxAngle = 120f
        d.controller.pivotAxis = 2
        room.addChild(d)
        door = d
    }
}
