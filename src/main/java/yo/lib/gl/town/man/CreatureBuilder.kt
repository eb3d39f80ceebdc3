package yo.lib.gl.town.man

import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * Makes one kind of town creature.
 */
interface CreatureBuilder {
    fun create(creatureContext: StreetCreatureContext): StreetCreature
}
