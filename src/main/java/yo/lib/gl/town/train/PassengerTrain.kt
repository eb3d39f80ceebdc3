/*
 * A passenger train that picks a carriage colour once and a passenger density on each randomise.
 * Doorways are decided at construction with a 50% chance. The density starts from the hourly curve
 * and then may be shifted at random.
 */
package yo.lib.gl.town.train

import app.core2.logInfo
import random.WeightedRandom
import yo.lib.mp.gl.landscape.core.LandscapeView

class PassengerTrain(landscapeView: LandscapeView): Train(landscapeView, "passenger") {
    /**
     * The weights 0.1, 0.3 and 0.6 give the relative chances of the three colours.
     */
    private val carriageColorRandomiser = WeightedRandom(
            Pair(.1f, 0x7C3131),
            Pair(.3f, 0x385675),
            Pair(.6f, 0x517840)
    )

    /**
     * -1 means not yet chosen; after the first randomise the colour stays fixed.
     */
    var carriageColor = -1
    val haveDoorways: Boolean = Math.random() < .5
    var passengerDensity = 0f
        private set

    fun randomise() {
        if (carriageColor == -1) {
            carriageColor = carriageColorRandomiser.next()
        }
        val localRealHour = context.moment.localRealHour
        passengerDensity = PassengerFactory.densityInterpolator.get(localRealHour) as Float
        // Low densities may rise and high ones may fall. Example: at 3 h the base is about 0.083;
        // with a 20% chance it doubles to about 0.167, then with a 10% chance it is forced to 1.
        // At 8 h the base of 1 may halve to 0.5 or be forced to 0.1.
        if (passengerDensity < .5) {
            if (Math.random() < .2) passengerDensity *= 2
            if (Math.random() < .1) passengerDensity = 1f
        }
        else {
            if (Math.random() < .2) passengerDensity /= 2
            if (Math.random() < .1) passengerDensity = .1f
        }
        if (passengerDensity > 1f) passengerDensity = 1f
    }

    companion object {
        var testColorIndex = 0
    }

    /**
     * Logs and advances a counter shared by all instances each time one is constructed.
     */
    init {
        logInfo("testColorIndex=${testColorIndex % TEST_COLORS.size}")
        testColorIndex++
    }
}
