package yo.lib.gl.town.street

import landscape.LandscapeContext
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask

/**
 * Loads what the town people, animals and vehicles are drawn with: the actors' sprite sheet and
 * the skeletons of the creatures' bodies, which then build on that sheet.
 */
class ClassicTownActorsPreloadTask(context: LandscapeContext) : CompositeTask() {
    private val textureTask = TextureLoadTask(context.renderer, "$BASE_PATH/actors", 4)
    private val armatureTask = ArmatureFactoryCollectionLoadTask(BASE_PATH).also {
        it.addSkeletonPaths(SKELETONS, 1f)
    }

    init {
        name = "ClassicTownActorsPreloadTask"
    }

    val spriteTree: SpriteTree
        get() = checkNotNull(textureTask.spriteTree)

    fun getArmatureFactoryCollection(): ArmatureFactoryRegistry {
        val registry = armatureTask.result
        registry.setStage(spriteTree)
        return registry
    }

    override fun doInit() {
        add(textureTask)
        add(armatureTask)
    }

    private companion object {
        const val BASE_PATH = "town/actors"
        val SKELETONS = arrayOf("gentleman", "woman", "girl", "boy", "cat", "dog", "steamer")
    }
}
