/*
 * Creates the seated figures placed in trains: an engineer (a gentleman in the train engineer
 * role, with fixed height) and passengers (man type 6, with random height). Both get the same
 * setup: seated, facing direction 1, no projector of their own, and randomised, then stopped on
 * the "drinkUp" frame of the Sit armature. The companion interpolator turns the local hour into
 * the base passenger density that PassengerTrain reads.
 */
package yo.lib.gl.town.train

import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.MenDensityController

class PassengerFactory(private val manFactory: ClassicManFactory, val menDensityController: MenDensityController) {

    fun randomiseEngineer(): Man {
        val man = manFactory.createMan("gentleman")
        man.name = "engineer"
        man.role = Gentleman.TRAIN_ENGINEER
        man.requireSit = true
        man.randomHeight = false
        // Seated in a van, which its train projects
        man.projector = null
        man.direction = 1
        // The flags above are set before randomise so they are in place when it runs; the armature
        // is chosen afterwards.
        man.randomise()
        man.body.selectArmature("Sit")
        man.body.requireCurrentArmature().animation.gotoAndStop("drinkUp")
        return man
    }

    fun randomisePassenger(): Man {
        val man = manFactory.createForType(6)
        man.name = "passenger"
        man.requireSit = true
        man.randomHeight = true
        // Seated in a van, which its train projects
        man.projector = null
        man.direction = 1
        man.randomise()
        man.body.selectArmature("Sit")
        man.body.requireCurrentArmature().animation.gotoAndStop("drinkUp")
        return man
    }

    companion object {
        /**
         * Keyed by hour 0 to 24 with values in (0, 1]. The lows of about 0.083 run from 1 to 5,
         * and the peaks of 1 fall at 8 and at 18 to 18.5.
         */
        val densityInterpolator = Interpolator(arrayOf(
                InterpolatorPoint(0f, .16666666666666666f),
                InterpolatorPoint(1f, .0833333333f),
                InterpolatorPoint(5f, .0833333333f),
                InterpolatorPoint(7f, .66666666667f),
                InterpolatorPoint(8f, 1f),
                InterpolatorPoint(9f, .66666666667f),
                InterpolatorPoint(10f, .33333333333f),
                InterpolatorPoint(17f, .5f),
                InterpolatorPoint(18f, 1f),
                InterpolatorPoint(18.5f, 1f),
                InterpolatorPoint(19f, .75f),
                InterpolatorPoint(22f, .416666666666667f),
                InterpolatorPoint(23f, .16666666667f)
        ))
     }
}
