/*
 * Builds a house with smoke, a garland and a tappable basket. The decorations are attached in
 * init. doAddRooms creates five rooms through the room factory, hangs the door in "w4" and adds
 * the basket.
 */
package app.landscape.street

import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.house.Room
import yo.lib.gl.town.house.RoomFactory
import yo.lib.gl.town.house.SimpleHousePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart
import effect.GarlandEffect
import rs.lib.mp.pixi.Point3

class SmokeBasketHouse(path: String?, distance: Float) : SimpleHousePart(path, distance) {
    lateinit var door: Door

    init {
        // The smoke takes the two coordinates 15 and 17 and the house's own distance.
        HouseSmokePart.add(this, 15f, 17f, distance)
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
        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
        roomFactory.livingClassic("w3")
        val room4: Room = roomFactory.livingClassic("w4")
        door = Door(room4)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = Point3((897.0 * vectorScale).toFloat(), (1105.0 * vectorScale).toFloat())
        door.enterRadius = 8
        door.controller.maxAngle = 120.0f
        door.controller.pivotAxis = 2
        room4.addChild(door)
        roomFactory.atticClassic("w5")
        // The basket sits at distance 245, the same as the garland and the street scene.
        val basket: TappableGroundPart = TappableGroundPart("basket", 245f)
        add(basket)
    }
}
