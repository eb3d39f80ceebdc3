/*
 * Sets up the gentleman creature with its body, tap sounds and role numbers, and chooses its role.
 * Roles 1 to 6 are the default ones, drawn by temperature in randomise while role is still 0.
 * BEAR, MOROZ and CLAUS come after them and are never drawn here; BEAR changes both randomise and
 * tap handling.
 */
package yo.lib.gl.town.man

import random.RandomUtils
import app.core2.logError
import app.util2.AngleUtils
import app.util2.TextUtils2
import rs.lib.mp.pixi.DisplayEvent
import yo.lib.gl.town.cafe.ManCafeScript
import yo.lib.gl.town.creature.StreetCreatureContext

open class Gentleman(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    companion object {
        @JvmField
        val CAPITALIST = 1

        @JvmField
        val BUBBA = CAPITALIST + 1

        @JvmField
        val SUMMER_COSTUME = BUBBA + 1

        @JvmField
        val SOLDIER = SUMMER_COSTUME + 1

        @JvmField
        val BIKER = SOLDIER + 1

        @JvmField
        val TRAIN_ENGINEER = BIKER + 1
        /**
         * Role slots 0 to 6 can be drawn. The weight array has this many slots, so BEAR equals its
         * size and is never picked.
         */
        private val DEFAULT_ROLE_COUNT = TRAIN_ENGINEER + 1

        /**
         * Bear role
         */
        @JvmField
        val BEAR = DEFAULT_ROLE_COUNT

        @JvmField
        val MOROZ = DEFAULT_ROLE_COUNT + 1

        @JvmField
        val CLAUS = MOROZ + 1
        private var ROLE_COUNT = CLAUS + 1
    }

    init {
        val factory = creatureContext.armatureFactoryCollection.getArmatureFactory("gentleman")
        factory.lazyDisplayObjects = true
        _body = GentlemanBody(this, factory, )
        // Six laugh sound names, numbered 1 to 6 through TextUtils2.twoDigits.
        tapSoundNames = Array(6) { "man_laugh-${TextUtils2.twoDigits(it + 1)}" }
        canSitFront = true
    }

    private fun randomiseRole(t: Float) {
        var rolePossibility = FloatArray(DEFAULT_ROLE_COUNT)
        // CAPITALIST gets up to 0.5, scaled by mapRange over temperatures 15 to 22, and slot 0
        // takes 0.9 minus that, so the two always sum to 0.9. requireSit zeroes CAPITALIST and
        // SOLDIER, leaving slot 0 with 0.9.
        rolePossibility[CAPITALIST] = if (requireSit) 0f else 0.5f * AngleUtils.mapRange(t, 15f, 22f, 1f, 0f)
        rolePossibility[0] = 0.9f - rolePossibility[CAPITALIST]
        rolePossibility[SOLDIER] = if (requireSit) 0f else 0.1f
        rolePossibility[BUBBA] = 0.1f * AngleUtils.mapRange(t, 20f, 25f, 0f, 1f)
        rolePossibility[SUMMER_COSTUME] = 0.1f * AngleUtils.mapRange(t, 20f, 25f, 0f, 1f)
        rolePossibility[BIKER] = 0.05f
        rolePossibility[TRAIN_ENGINEER] = 0.05f
        role = RandomUtils.weightedIndex(rolePossibility)
    }

    /**
     * A bear doubles its speed on every tap and updateXSpeed applies the new speed; the default
     * tap handling is skipped.
     */
    override fun doTap(e: DisplayEvent) {
        if (role == BEAR) {
            makeTapSound()
            speed *= 2
            updateXSpeed()
            return
        }
        super.doTap(e)
    }

    override fun doToast() {
        // Toasting only acts inside a ManCafeScript; otherwise it logs and does nothing.
        if (script !is ManCafeScript) {
            logError("Man.doToast(), myScript is not ManCafeScript, skipped")
            return
        }
        (script as ManCafeScript).requestToast()
    }

    override fun randomise() {
        // The bear turns off random height, uses profile projection, cannot hold an umbrella and
        // has a single tap sound; it skips the role draw.
        if (role == BEAR) {
            randomHeight = false
            profileProjection = true
            canHoldUmbrella = false
            tapSoundNames = arrayOf("kalinka")
            super.randomise()
            return
        }

        if (randomHeight) {
            // Scales identityScale by a factor in [1, 1.1).
            identityScale = (identityScale * (1 + 0.1f * Math.random())).toFloat()
        }
        val t = getWeather().temperature.value
        if (t.isNaN()) logError("Gentleman temperature is NaN")
        // Only role 0 is drawn, so a preset role such as BEAR is kept; a NaN temperature leaves
        // role at 0.
        if (role == 0 && !t.isNaN()) {
            randomiseRole(t)
        }
        super.randomise()
    }
}
