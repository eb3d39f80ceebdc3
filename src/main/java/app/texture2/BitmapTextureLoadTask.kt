/*
 * Loads the bitmap for an AndroidBitmapTexture as a child task. doInit creates the texture if none
 * was given and checks the thread. Unless the texture already holds a bitmap, it starts a
 * BitmapRequestLoadTask chosen from the texture's path or locator. When that request finishes,
 * loadListener hands the bitmap to the texture through setBitmapData and queues an upload after
 * the next render. A disposed renderer, a cancelled request or a missing bitmap ends this task
 * differently. loadTask holds the running request, and it is cleared on cancel or when the request
 * finishes.
 */
package app.texture2

import assets.ResourceLocator
import app.bitmap.BitmapRequestLoadTask
import resource.TextureSource
import resource.PathLocator
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiDebug
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.TaskEvent
import app.core2.logError
import app.core2.logInfo

class BitmapTextureLoadTask : TextureLoadTask {
    private var loadTask: BitmapRequestLoadTask? = null
    private lateinit var renderer: MpPixiRenderer
    private lateinit var locator: TextureSource
    /**
     * An empty path means the texture comes from the locator; createTexture chooses its
     * constructor by this.
     */
    private var path: String = ""

    /**
     * Both direct constructors throw unless they run on this task's thread controller's thread.
     */
    constructor(renderer: MpPixiRenderer, path: String, texture: Texture?) {
        this.locator = PathLocator("")
        this.path = path
        this.name = path
        this.renderer = renderer
        if (!getThreadController().isCurrentThread()) throw RuntimeException("main thread, path=$path")
        this.texture = texture
    }

    constructor(renderer: MpPixiRenderer, locator: TextureSource, texture: Texture?) {
        this.locator = locator
        this.path = ""
        this.name = "resource:" + this.locator
        this.renderer = renderer
        if (!getThreadController().isCurrentThread()) throw RuntimeException("main thread, resource=$locator")
        this.texture = texture
    }

    /**
     * Used by the factory: a missing path becomes "" and a missing locator becomes
     * PathLocator("").
     */
    constructor(texture: AndroidBitmapTexture) {
        this.texture = texture
        name = texture.path ?: ("resource:" + texture.locator)
        path = texture.path ?: ""
        locator = texture.locator ?: PathLocator("")
        renderer = texture.getManager().getRenderer()
    }

    val bitmapTexture: AndroidBitmapTexture
        get() = texture as AndroidBitmapTexture

    private fun createTexture() {
        texture = if (path == "") {
            AndroidBitmapTexture(renderer.spriteBatch, locator, getTarget(), getExtraHeight())
        } else {
            AndroidBitmapTexture(renderer.spriteBatch, path, getTarget(), getExtraHeight())
        }.apply {
            setBlackTint(isBlackTint())
        }
    }

    /**
     * The listener is removed before cancel, so its finish handling does not run for the abandoned
     * request.
     */
    override fun doCancel() {
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.removeListener(loadListener)
            task.cancel()
            loadTask = null
        }
    }

    override fun doInit() {
        if (texture == null) createTexture()

        val tc = getThreadController()
        if (!tc.isCurrentThread()) {
            throw RuntimeException("main thread, expecting GL thread")
        }

        if (PixiDebug.enabled) {
            logInfo("BitmapTextureLoadTask.doStart(), path=${bitmapTexture.path}, resource=${bitmapTexture.locator}")
        }

        // A texture that already has bitmap data gets no request.
        if (bitmapTexture.bitmapData != null) return

        val path = bitmapTexture.path
        val resource = bitmapTexture.locator

        // The texture's path wins over its locator; a null locator or an unknown locator type
        // throws.
        val task = when {
            path != null -> BitmapRequestLoadTask(path, renderer.name)
            resource == null -> throw IllegalStateException("Unexpected input, path=$path, resource=$resource")
            resource is PathLocator -> BitmapRequestLoadTask(resource.path(), renderer.name)
            resource is ResourceLocator -> BitmapRequestLoadTask(resource.source(), resource.id(), renderer.name)
            else -> throw IllegalStateException("Unexpected locator")
        }.apply {
            setTint(if (isBlackTint()) 0 else 0xFFFFFF)
        }
        loadTask = task
        task.onFinishSignal.addListener(loadListener)
        add(task)
        task.start()
    }

    override fun doFinish(e: TaskEvent) {
    }

    private val loadListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Cleared first so that a later doCancel does not cancel a finished request.
            loadTask = null

            if (isCancelled()) {
                logError("onBitmapLoadFinish, this task cancelled")
            }

            val task = (e as TaskEvent).task as BitmapRequestLoadTask
            task.onFinishSignal.removeListener(this)
            val textureRef = requireTexture()
            val r = textureRef.getManager().getRenderer()

            // A disposed renderer ends this task with an error before the bitmap is used.
            if (r.isDisposed) {
                errorFinish(RsError("error", "renderer is null"))
                return
            }

            // A cancelled request cancels this task too.
            if (task.isCancelled()) {
                cancel()
                return
            }

            // On a request error, the request's cache entry is dropped and the listener returns at
            // once.
            if (task.getError() != null) {
                task.removeFromCache()
                return
            }

            val bitmap = task.getBitmap()
            if (bitmap == null) {
                val t = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + bitmapTexture.getName() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished()
                logError(t)
                task.removeFromCache()
                errorFinish(RsError("error", t))
                return
            }

            // The bitmap is used only by a live texture without one; otherwise it is dropped from
            // the cache. The upload waits until after rendering and checks disposal again, since
            // the texture can be disposed in between.
            if (!textureRef.isDisposed() && bitmapTexture.bitmapData == null) {
                bitmapTexture.setBitmapData(bitmap)
                r.addPostRenderTask {
                    if (textureRef.isDisposed()) return@addPostRenderTask
                    textureRef.upload()
                }
            } else {
                logInfo("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.getName())
                task.removeFromCache()
            }
        }
    }

    /**
     * Each create call makes a new load task for the same texture.
     */
    class BitmapTextureLoadTaskFactory(private val texture: AndroidBitmapTexture) : TextureTask.Factory() {
        override fun create(): TextureTask {
            return BitmapTextureLoadTask(texture)
        }
    }
}
