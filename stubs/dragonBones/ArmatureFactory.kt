// Stand-in for the DragonBones runtime's armature factory (an outside skeletal-animation engine
// that no registry serves): it keeps the sprite tree and skeleton data it is given and builds named
// armatures from the tree (see Armature).
package dragonBones

import dragonBones.objects.DragonBonesData
import rs.lib.mp.pixi.SpriteTree

class ArmatureFactory {
    var skeletonName: String? = null
    var spriteTree: SpriteTree? = null
        private set
    var skeletonData: DragonBonesData? = null
        private set

    fun setSpriteTree(tree: SpriteTree) {
        spriteTree = tree
    }

    fun setSkeletonData(data: DragonBonesData) {
        skeletonData = data
    }

    /** Asks for bone displays made as the bones are first reached; this stand-in makes them so always. */
    var lazyDisplayObjects = false

    fun buildArmature(name: String): Armature {
        checkNotNull(skeletonData) { "no skeleton data, skeletonName=$skeletonName" }
        return Armature(name, spriteTree, skeletonName)
    }

    /** Drops the factory's references; with disposeData the skeleton data is disposed too. */
    fun dispose(disposeData: Boolean) {
        if (disposeData) skeletonData?.dispose()
        skeletonData = null
        spriteTree = null
    }
}
