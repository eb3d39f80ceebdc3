package yo.lib.gl.creature

import rs.lib.mp.gl.actor.Actor2dScript

/**
 * A script that drives one creature: its walk, browse or drag behaviour.
 */
open class CreatureBehavior(@JvmField val creature: CreatureActor) : Actor2dScript(creature)
