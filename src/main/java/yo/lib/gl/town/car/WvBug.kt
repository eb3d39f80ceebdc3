/*
 * Configures a small car with its width, wheel size, headlight, random BUG palette color and cute
 * honks.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import yo.lib.gl.town.street.WelriVex

class WvBug(welriVex: WelriVex) : Car(welriVex, "WvBugSymbol") {
    init {
        setVectorIdentityWidth(147f)
        wheelRadius = 11.75f
        addHeadlight(67f, -26f)
        color1 = RandomUtils.pickRandom(CarColor.BUG)
        honkSoundNames = CarSound.CUTE
    }
}
