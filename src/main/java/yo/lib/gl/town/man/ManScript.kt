package yo.lib.gl.town.man

import yo.lib.gl.creature.CreatureBehavior

/**
 * A behaviour script of a town man.
 */
open class ManScript(@JvmField val man: Man) : CreatureBehavior(man)
