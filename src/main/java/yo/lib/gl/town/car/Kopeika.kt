/*
 * Sets up a small car with a wheel radius of 12, one headlight, a random cute colour and cute
 * honks.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import yo.lib.gl.town.street.WelriVex

class Kopeika(welriVex: WelriVex) : Car(welriVex, "KopeikaSymbol") {

    init {
        setVectorIdentityWidth(155f)
        wheelRadius = 12f
        addHeadlight(78f, -30f)
        color1 = RandomUtils.randomElement(CarColor.CUTE)
        honkSoundNames = CarSound.CUTE
    }
}
