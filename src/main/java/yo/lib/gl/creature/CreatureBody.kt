package yo.lib.gl.creature

import dragonBones.ArmatureFactory
import rs.lib.gl.dragonBones.ArmatureController
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The armatures of a creature (profile, front, back, poses), built from its armature factory and
 * shown one at a time in the creature's content container.
 */
open class CreatureBody(@JvmField val creature: CreatureActor, armatureFactory: ArmatureFactory) :
    ArmatureController(creature.content as DisplayObjectContainer) {

    init {
        this.armatureFactory = armatureFactory
    }

    /** The animation played by every armature selected from now on. */
    var animationName: String? = null
        @JvmName("changeAnimationName")
        set(value) {
            field = value
            if (value != null) setAnimationName(value)
        }

    var play: Boolean
        get() = isPlay
        @JvmName("changePlay")
        set(value) {
            isPlay = value
        }
}
