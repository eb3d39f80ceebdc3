/*
 * Builds a car that is a taxi or an ordinary car, depending on taxi when it is staged. A taxi gets
 * a fixed yellow color and driver tap sounds. The roof light and checkers show only for a taxi.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import yo.lib.gl.town.street.WelriVex

class Taxi(welriVex: WelriVex) : Car(welriVex, "TaxiSymbol") {
    @JvmField
    var taxi = false

    init {
        setVectorIdentityWidth(174f)
        wheelRadius = 12.85f
        addHeadlight(85f, -34f)
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        if (taxi) {
            color1 = 0xFFC000
            tapSoundNames = arrayOf("honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else {
            // A color1 of -1 counts as unset here; any other value set before staging is kept.
            if (color1 == -1) {
                color1 = RandomUtils.pickRandom(CarColor.TAXI)
            }
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        val taxiLight = container.getChildByName("taxi_light")
        taxiLight.isVisible = taxi
        if (taxiLight.isVisible) {
            // The roof light takes airLight, while the checkers take light.
            taxiLight.setColorTransform(airLight)
        }

        val checkers = container.getChildByName("checkers")
        checkers.isVisible = taxi
        if (checkers.isVisible) {
            checkers.setColorTransform(light)
        }
    }
}
