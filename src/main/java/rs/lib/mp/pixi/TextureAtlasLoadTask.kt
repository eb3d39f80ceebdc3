/*
 * Loads a texture atlas as two subtasks grouped under mainTask, a PNG texture loader and a binary
 * atlas loader, then joins their results into a TextureAtlas. The source is either a path, with a
 * size folder inserted from sizeIndex and .png and .bin appended, or a pair of resource locators.
 * When mainTask ends without error or cancel, a glTask is added to this composite and marked done
 * after the atlas is built on the renderer's thread. requestAtlas can build the atlas earlier, on
 * the caller's thread, once both subtasks have succeeded.
 */
package rs.lib.mp.pixi

import app.core2.logInfo
import resource.PathLocator
import assets.ResourceLocator
import app.device.BinAtlasLoadTask
import app.device.FbAtlasTaskFactory
import app.device.MpFbTextureAtlas
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

class TextureAtlasLoadTask : CompositeTask {
    var priority = 1
    @JvmField
    var sizeIndex: Int = -1
    @JvmField
    var scale: Float = 1f
    @JvmField
    var loadMode: Int = -1
    /**
     * Only the value "png" makes doInit create a texture loader in path mode.
     */
    private var extension: String = "png"
    private var useMipmaps = false
    var path: String? = null
        set(value) {
            field = value
            // Keeps the task name in step with the path.
            name = "TextureAtlasLoadTask, path=$value"
        }
    private var pngPath: String? = null
    private lateinit var mainTask: CompositeTask
    /**
     * Set by whichever comes first, deliverAtlas or the renderer-thread step; both check
     * isInitialized so the atlas is built only once.
     */
    private lateinit var atlas: TextureAtlas
    val textureAtlas: TextureAtlas get() = atlas
    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: BinAtlasLoadTask
    private lateinit var renderer: MpPixiRenderer
    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null

    fun interface AtlasCallback {
        /**
         * Receives null when either subtask has not succeeded yet.
         */
        fun onReady(atlas: TextureAtlas?)
    }

    constructor(renderer: MpPixiRenderer, path: String, priority: Int): super() {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=$path"
        this.priority = priority
        this.path = path
    }

    /**
     * In locator mode path stays null; doInit builds the name from the PNG locator instead.
     */
    constructor(renderer: MpPixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, priority: Int): super() {
        this.renderer = renderer
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.priority = priority
    }

    /**
     * Needs textureTask to have been created by doInit. It stamps the size index, scale and path
     * (null in locator mode) onto the texture before wrapping it with the parsed atlas data.
     */
    private fun createAtlas(binAtlas: MpFbTextureAtlas): TextureAtlas {
        val texture = textureTask.getTexture()
        texture.setSizeIndex(sizeIndex)
        texture.setScale(scale)
        texture.setPath(path)
        return TextureAtlas(texture, binAtlas)
    }

    fun getAtlas(): TextureAtlas {
        return atlas
    }

    private fun deliverAtlas(callback: AtlasCallback) {
        // An atlas that already exists is returned directly; otherwise null is passed unless both
        // the bin and texture subtasks succeeded.
        if (isSuccess() || this::atlas.isInitialized) {
            callback.onReady(atlas)
            return
        }

        if (!binLoadTask.isSuccess()) {
            callback.onReady(null)
            return
        }

        if (!textureTask.isSuccess) {
            callback.onReady(null)
            return
        }
        val binAtlas = binLoadTask.getResult()
        atlas = createAtlas(binAtlas as MpFbTextureAtlas)
        // Once its result is turned into an atlas, the bin task is taken out of mainTask.
        mainTask.remove(binLoadTask)
        callback.onReady(atlas)
    }

    /**
     * textureTask and binLoadTask are lateinit, so each is released only once doInit has created
     * it.
     */
    override fun doDispose() {
        if (isSuccess() && this::atlas.isInitialized) {
            getAtlas().dispose()
        }
        if (this::textureTask.isInitialized && !textureTask.isFinished()) {
            textureTask.cancel()
        }
        if (this::textureTask.isInitialized) {
            // The texture is disposed whether or not an atlas was built around it.
            textureTask.getTexture().dispose()
        }
        if (this::binLoadTask.isInitialized && !binLoadTask.isFinished()) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (PixiDebug.enabled) {
            logInfo("TextureAtlasLoadTask.doFinish(), path=${path}, name=${name}")
        }
    }

    /**
     * Returns without adding any subtasks when neither a path nor a PNG locator is set, and
     * cancels at once if the renderer is already disposed. A path takes precedence over locators.
     */
    override fun doInit() {
        pngPath = null
        var atlasPath = path
        var pngResourceLocator = pngLocator
        val isSpecifiedByLocation = atlasPath != null
        if (!isSpecifiedByLocation && pngResourceLocator == null) return
        if (renderer.isDisposed) {
            cancel()
            return
        }
        mainTask = CompositeTask().apply {
            name = "TextureAtlasLoadTask.mainTask"
        }
        // Inserts the size folder just before the file name: with size folder F, "ui/sky" becomes
        // "ui/F/sky" and "sky" becomes "F/sky". This requires path mode, since a null path fails
        // checkNotNull.
        if (sizeIndex != -1) {
            var prefix: String? = null
            var i = checkNotNull(atlasPath).lastIndexOf("/")
            if (i != -1) {
                // keep the folder prefix in front of the size folder
                prefix = atlasPath.substring(0, i)
                i++
                atlasPath = atlasPath.substring(i)
            }
            atlasPath = "${DensityBuckets.getSizeFolders()[sizeIndex]}/$atlasPath"
            if (prefix != null) {
                atlasPath = "$prefix/$atlasPath"
            }
        }
        if (atlasPath != null) {
            if (extension == "png") {
                pngPath = "$atlasPath.png"
            }
            if (pngPath != null) {
                val loader = LoaderFactory.createLoader(renderer, PathLocator(pngPath!!))
                loader.setPriority(priority)
                loader.setLoadMode(loadMode)
                loader.setUseMipmaps(useMipmaps)
                textureTask = loader
                mainTask.add(textureTask)
            }
            // For "ui/F/sky" the two subtasks read "ui/F/sky.png" and "ui/F/sky.bin".
            val binPath = "$atlasPath.bin"
            val binLoadTask = FbAtlasTaskFactory.createLoadTask(PathLocator(binPath), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (pngResourceLocator !== null) {
            name = "TextureAtlasLoadTask, pngResourceId=$pngResourceLocator"
            val loader = LoaderFactory.createLoader(renderer, pngResourceLocator)
            loader.setPriority(priority)
            loader.setLoadMode(loadMode)
            loader.setUseMipmaps(useMipmaps)
            textureTask = loader
            mainTask.add(textureTask)
            // Set by the locator constructor together with pngLocator.
            val binLocator = checkNotNull(this.binLocator)
            val binLoadTask = FbAtlasTaskFactory.createLoadTask(binLocator, "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }
        // The callback is attached before mainTask joins this composite, so the finish of mainTask
        // is never missed.
        mainTask.onFinishCallback = onMainFinish
        add(mainTask)
        return
    }


    /**
     * Called when the main task finishes; builds the atlas on the renderer thread.
     */
    private val onMainFinish = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // On cancel or error no glTask is added, and an error is only logged.
            if (mainTask.isCancelled()) {
                return
            }

            if (mainTask.getError() != null) {
                logInfo("TextureAtlasLoadTask error=${mainTask.getError()}, path=${path}")
                return
            }
            val glTask = ActionTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            add(glTask)
            renderer.threadController.post {
                // Cancellation and disposal are checked again on the renderer thread, since either
                // may happen after the post.
                if (isCancelled()) {
                    return@post
                }
                if (isDisposed) {
                    return@post
                }
                // Skipped when deliverAtlas already built the atlas from the same results.
                if (!this@TextureAtlasLoadTask::atlas.isInitialized) {
                    val binAtlas = binLoadTask.getResult() as MpFbTextureAtlas
                    atlas = createAtlas(binAtlas)
                    mainTask.remove(binLoadTask)
                }
                glTask.done()
            }
        }
    }

    companion object {
    }

    fun requestAtlas(callback: AtlasCallback) {
        deliverAtlas(callback)
    }

    fun setUseMipmaps(useMipmaps: Boolean) {
        this.useMipmaps = useMipmaps
    }
}
