/*
 * Gathers the sky and shared landscape textures into one CompositeTask, built lazily on the first
 * read of taskGroup. Building that group is what assigns every lateinit task field. Reading any of
 * those fields, or calling rain() or snow(), before taskGroup has been accessed throws
 * UninitializedPropertyAccessException. dispose3 releases textures and tasks only when the whole
 * group succeeded.
 */
package app.texture

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureLoader
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.pixi.LoaderFactory
import rs.lib.mp.task.CompositeTask

class SkyTextureRepo(val renderer: MpPixiRenderer) {
    /**
     * Runs once. Each loader is added to the group and also kept in its field, and the group
     * itself is the lambda's result.
     */
    private val lazyTaskGroup = lazy<CompositeTask> {

        val t = CompositeTask()
        t.setName("YCoreTextureRepo")

        TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4).also {
            t.add(it)
            skyAtlasTask = it
        }

        TextureLoadTask(renderer, "landscape/share/landscape_share", 4).also {
            t.add(it)
            landscapeShareTask = it
        }

        TextureLoadTask(renderer, "landscape/share/aircrafts", 4).also {
            t.add(it)
            aircraftsTask = it
        }

        // Single-image loaders come from LoaderFactory by path, with a priority set before they
        // join the group.
        LoaderFactory.createLoaderForPath(
                renderer,
                "landscape/sky/oc1.png")
                .also { it.setPriority(34) }
                .also { t.add(it) }
                .also { overcastTextureTask = it }

        LoaderFactory.createLoaderForPath(
                renderer,
                "landscape/sky/star.png")
                .also { it.setPriority(2) }
                .also { t.add(it) }
                .also { starTextureTask = it }

        LoaderFactory.createLoaderForPath(
                renderer,
                "landscape/share/wave.png")
                .also { it.setPriority(4) }
                .also { t.add(it) }
                .also { waveTextureTask = it }

        LoaderFactory.createLoaderForPath(
                renderer,
                "landscape/sky/rain.png")
                .also { it.setPriority(2) }
                .also { t.add(it) }
                .also { rainTextureTask = it }

        LoaderFactory.createLoaderForPath(
                renderer,
                "landscape/sky/snow.png")
                .also { it.setPriority(2) }
                .also { t.add(it) }
                .also { snowTextureTask = it }

        LoaderFactory.createLoaderForPath(
                renderer,
                "landscape/sky/rainbow_gradient.png")
                .also { it.setPriority(4) }
                .also { t.add(it) }
                .also { rainbowTextureTask = it }

        t
    }
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: TextureTask
    lateinit var starTextureTask: TextureTask
    lateinit var waveTextureTask: TextureTask
    lateinit var rainTextureTask: TextureTask
    lateinit var snowTextureTask: TextureTask
    lateinit var landscapeShareTask: TextureLoader
    lateinit var rainbowTextureTask: TextureTask
    lateinit var aircraftsTask: TextureLoader
    /**
     * The first read builds the group and fills every lateinit field above.
     */
    val taskGroup: CompositeTask
        get() = lazyTaskGroup.value

    /** The rain and the snow texture tasks (after taskGroup has been built). */
    fun rain(): TextureTask = rainTextureTask

    fun snow(): TextureTask = snowTextureTask

    /**
     * If the group did not succeed, this returns without disposing anything, not even the group.
     * For single-image tasks the texture is disposed before its task. Atlas and TextureLoader
     * tasks are disposed directly. The group is disposed last.
     */
    fun dispose3() {
        if (!taskGroup.isSuccess) {
            return
        }
        skyAtlasTask.dispose()
        overcastTextureTask.requireTexture().dispose()
        overcastTextureTask.dispose()
        starTextureTask.requireTexture().dispose()
        starTextureTask.dispose()
        waveTextureTask.requireTexture().dispose()
        waveTextureTask.dispose()
        rainTextureTask.requireTexture().dispose()
        rainTextureTask.dispose()
        snowTextureTask.requireTexture().dispose()
        snowTextureTask.dispose()
        landscapeShareTask.dispose()
        aircraftsTask.dispose()
        rainbowTextureTask.requireTexture().dispose()
        rainbowTextureTask.dispose()
        taskGroup.dispose()
    }

}
