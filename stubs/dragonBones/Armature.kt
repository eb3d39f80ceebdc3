// Stand-in for the DragonBones runtime's armature (an outside skeletal-animation engine that no
// registry serves): a named skeleton whose display is built from its node in the actors' sprite tree
// (key "<skeleton>/<armature>"), with a bone a child node; where the tree has none, an empty
// container. Other bones are made on first request, each a container in the display; the animation
// keeps time and sends its events here.
package dragonBones

import app.device.MpFbDisplayObjectHolder
import app.event.EventDispatcher
import dragonBones.animation.Animation
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class Armature(val name: String?, spriteTree: SpriteTree? = null, skeletonName: String? = null) : EventDispatcher() {
    @JvmField
    val display = spriteTree?.createByName("$skeletonName/$name") as? DisplayObjectContainer ?: DisplayObjectContainer()
    val animation = Animation(this)
    private val bones = ArrayList<Bone>()

    init {
        val node = (display.data as? MpFbDisplayObjectHolder)?.getDob()
        for (i in 0 until (node?.getChildCount() ?: 0)) {
            val child = node!!.getChildAt(i)
            addBone(Bone(child.getName(), spriteTree, child))
        }
    }

    private fun addBone(bone: Bone): Bone {
        bones.add(bone)
        display.addChild(bone.getDisplay())
        return bone
    }
    var isDisposed = false
        private set

    fun getDisplay(): DisplayObjectContainer = display

    fun getBones(): List<Bone> = bones

    fun findBoneOrNull(name: String): Bone? = bones.firstOrNull { it.name == name }

    fun findBone(name: String): Bone {
        return findBoneOrNull(name) ?: addBone(Bone(name))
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
