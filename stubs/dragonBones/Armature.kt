// Stand-in for the DragonBones runtime's armature (an outside skeletal-animation engine that no
// registry serves): a named skeleton whose display is an empty container. Bones are made on first
// request, each a container in the display; the animation keeps time and sends its events here.
package dragonBones

import app.event.EventDispatcher
import dragonBones.animation.Animation
import rs.lib.mp.pixi.DisplayObjectContainer

class Armature(val name: String?) : EventDispatcher() {
    @JvmField
    val display = DisplayObjectContainer()
    val animation = Animation(this)
    private val bones = ArrayList<Bone>()
    var isDisposed = false
        private set

    fun getDisplay(): DisplayObjectContainer = display

    fun getBones(): List<Bone> = bones

    fun findBoneOrNull(name: String): Bone? = bones.firstOrNull { it.name == name }

    fun findBone(name: String): Bone {
        findBoneOrNull(name)?.let { return it }
        val bone = Bone(name)
        bones.add(bone)
        display.addChild(bone.getDisplay())
        return bone
    }

    /** Moves the skeleton's animation on by delta milliseconds. */
    fun advanceTime(delta: Long) {
        animation.advanceTime(delta)
    }

    fun dispose() {
        isDisposed = true
        display.parent?.removeChild(display)
    }
}
