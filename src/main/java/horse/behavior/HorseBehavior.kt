package horse.behavior

import horse.Horse
import rs.lib.mp.gl.actor.Actor2dScript

open class HorseBehavior(horse: Horse): Actor2dScript(horse) {

	/**
	 * Casts the actor passed to the constructor, which is always a Horse.
	 */
	val horse: Horse get() = actor as Horse

}
