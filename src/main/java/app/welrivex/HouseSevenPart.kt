/*
 * Declares a house with two empty rooms, w1 and w2, from its room factory and no door.
 */
package app.welrivex

import yo.lib.gl.town.house.SimpleHousePart

class HouseSevenPart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingEmpty("w1")
        roomFactory.livingEmpty("w2")
    }
}
