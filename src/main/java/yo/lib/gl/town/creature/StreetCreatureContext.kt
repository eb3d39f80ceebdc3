package yo.lib.gl.town.creature

import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import yo.lib.gl.creature.CreatureContext
import yo.lib.gl.town.street.WelriVex

/**
 * What the town creatures share: their street map and the armature factories of their bodies.
 */
class StreetCreatureContext(@JvmField val welriVex: WelriVex) : CreatureContext(welriVex.view) {
    val armatureFactoryCollection: ArmatureFactoryRegistry
        get() = checkNotNull(welriVex.armatureFactoryCollection)
}
