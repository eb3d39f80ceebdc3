/*
 * Holds skeleton data by name and creates one ArmatureFactory per name on first request, bound to
 * the current sprite tree. Replacing the sprite tree disposes the existing factories, so later
 * requests rebuild them against the new tree.
 */
package rs.lib.gl.dragonBones

import dragonBones.ArmatureFactory
import dragonBones.objects.DragonBonesData
import rs.lib.mp.pixi.SpriteTree

class ArmatureFactoryRegistry(private var stage: SpriteTree?) {
    private val factories = HashMap<String, ArmatureFactory>()
    private var skeletonData = HashMap<String, DragonBonesData>()

    private fun disposeFactories() {
        for ((_, factory) in factories) {
            factory.dispose(false)
        }
        factories.clear()
    }

    fun dispose() {
        disposeFactories()
        for (entry in skeletonData.entries) {
            entry.value.dispose()
        }
    }

    fun getArmatureFactory(id: String): ArmatureFactory {
        var factory = factories[id]
        if (factory == null) {
            factory = ArmatureFactory()
            // Throws if no sprite tree is set or no skeleton data was added under id; the factory
            // is cached only after both checks pass.
            val stage = this.stage ?: error("Required value was null.")
            factory.setSpriteTree(stage)
            factory.skeletonName = id
            factory.setSkeletonData(skeletonData[id] ?: error("Required value was null."))
            factories[id] = factory
        }
        return factory
    }

    fun setStage(stage: SpriteTree?) {
        disposeFactories()
        this.stage = stage
    }

    fun addSkeletonData(name: String, data: DragonBonesData) {
        // Adding under the same name again replaces the data, but not a factory already built from
        // it.
        skeletonData[name] = data
    }
}
