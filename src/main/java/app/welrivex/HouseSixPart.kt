/*
 * Declares a house whose room factory builds an empty room w1 and a classic room w2.
 */
package app.welrivex

import yo.lib.gl.town.house.SimpleHousePart

class HouseSixPart(path: String, scale: Float) : SimpleHousePart(path, scale) {
    override fun doAddRooms() {
        val roomFactory = house.roomFactory

        roomFactory.livingEmpty("w1")
        roomFactory.livingClassic("w2")
    }
}
