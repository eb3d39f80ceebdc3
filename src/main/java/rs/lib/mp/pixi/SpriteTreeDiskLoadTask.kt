package rs.lib.mp.pixi

import app.device.FbDisplayObject
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import java.io.File
import java.io.IOException

/**
 * Builds a sprite tree from its two files on disk, filePath.bin (the display object tree) and
 * filePath.png (its texture), on the renderer's thread. state is handed to the texture's loader as
 * its load mode.
 */
class SpriteTreeDiskLoadTask(private val renderer: MpPixiRenderer, private val filePath: String, private val state: Int) : Task() {
    var spriteTree: SpriteTree? = null
        private set

    private var textureTask: TextureLoadTask? = null

    init {
        threadController = renderer.threadController
        setName("SpriteTreeDiskLoadTask, $filePath")
    }

    override fun doStart() {
        val tree = try {
            FbDisplayObject.parse(File("$filePath.bin").readBytes())
        } catch (e: IOException) {
            errorFinish(RsError("loadError", "Load error", "path=$filePath.bin, " + e.message))
            return
        }
        val loader = LoaderFactory.createLoaderForPath(renderer, "$filePath.png")
        loader.setLoadMode(state)
        loader.onFinishCallback = Task2.OnFinishCallback {
            textureTask = null
            if (isCancelled) return@OnFinishCallback
            val error = loader.error
            if (error != null) {
                errorFinish(error)
                return@OnFinishCallback
            }
            spriteTree = SpriteTree(loader.requireTexture(), tree)
            done()
        }
        textureTask = loader
        loader.start()
    }

    override fun doCancel() {
        textureTask?.let { if (it.isRunning) it.cancel() }
        textureTask = null
    }
}
