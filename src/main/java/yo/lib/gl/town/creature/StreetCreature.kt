/*
 * Gives street creatures a tap sound. makeTapSound picks one of tapSoundNames at random and plays
 * it through the landscape context's sound handle. Volume falls off with depth relative to
 * welriVex's identityVolumeZ, and pan follows the creature's screen x.
 */
package yo.lib.gl.town.creature

import math.Geometry
import random.RandomUtils
import yo.lib.gl.creature.CreatureActor
import yo.lib.gl.town.street.WelriVex

open class StreetCreature(val streetCreatureContext: StreetCreatureContext) : CreatureActor(streetCreatureContext) {
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var tapVolumeFactor = .1f

    val welriVex: WelriVex get() = streetCreatureContext.welriVex

    protected fun makeTapSound() {
        val context = landscapeView.context
        val soundHandle = context.getSoundHandle()
        val soundNames = tapSoundNames
        if (soundHandle != null && soundNames != null) {
            // Base volume is twice the factor, so the default .1 gives 0.2 before depth scaling.
            var volume = 2 * tapVolumeFactor
            // A NaN identityVolumeZ turns depth scaling off and keeps the base volume.
            if (!welriVex.identityVolumeZ.isNaN()) {
                // Inverse-square falloff: at a worldZ twice identityVolumeZ, 0.2 becomes 0.2 *
                // 0.25 = 0.05.
                volume *= welriVex.identityVolumeZ * welriVex.identityVolumeZ / (worldZ * worldZ)
            }

            val soundName = RandomUtils.randomElement(soundNames)
            // pan runs from -1 at the left edge of the view to 1 at the right edge
            val panValue = 2 * (getScreenX() / landscapeView.getWidth()) - 1
            // Volume is clamped to 0..1 and pan to -1..1 before playing, and the path gets the
            // "yolib/" prefix.
            soundHandle.play("yolib/" + soundName, Geometry.min(1f, Geometry.max(0f, volume)), Geometry.min(1f, Geometry.max(-1f, panValue)))

        }
    }

}
