/*
 * A house with a clock part, two classic attic rooms w1 and w2, and three empty living rooms w3 to
 * w5.
 */
package app.town.house

import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.SimpleHousePart

class ClockHouse(path: String) : SimpleHousePart(path, 310f) {

    init {
        this.add(ClockPart("clock", 310f))
    }

    override fun doAddRooms() {
        val b = this.house.roomFactory
        b.atticClassic("w1")
        b.atticClassic("w2")
        b.livingEmpty("w3")
        b.livingEmpty("w4")
        b.livingEmpty("w5")
    }
}
