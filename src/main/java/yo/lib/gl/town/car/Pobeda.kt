/*
 * Configures a car with its width, one headlight, a random POBEDA palette color and a honk.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import yo.lib.gl.town.street.WelriVex

class Pobeda(welriVex: WelriVex) : Car(welriVex, "PobedaSymbol") {
    init {
        setVectorIdentityWidth(180f)
        addHeadlight(82f, -28f)
        color1 = RandomUtils.pickRandom(CarColor.POBEDA)
        honkSoundNames = arrayOf("honk-chrysler")
    }
}
