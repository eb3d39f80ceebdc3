/*
 * An off-road car with its own size, wheel radius and headlight. On stage add it takes a random
 * palette colour only if none is set yet (-1).
 */
package yo.lib.gl.town.car

import random.RandomUtils
import yo.lib.gl.town.street.WelriVex

/**
 * An off-road car, now and then a fast one.
 */
class Rover(welriVex: WelriVex) : Car(welriVex, "RoverSymbol") {

    init {
        setVectorIdentityWidth(170f)
        wheelRadius = 15f
        addHeadlight(82f, -34f)
    }

    override fun doStageAddedBeforeLight() {
        if (color1 == -1) color1 = RandomUtils.pick(COLORS)
        honkSoundNames = arrayOf("honk-chrysler")
    }

    private companion object {
        val COLORS = intArrayOf(0x3C5A3C, 0x6A6050, 0x2E3440, 0xC8C0A8, 0x803030)
    }
}
