package rs.lib.mp.pixi

/**
 * The renderer's texture set, told when a frame begins and when the pending drawing is flushed.
 */
open class SpriteBatch(renderer: MpPixiRenderer) : TextureManager(renderer) {
    fun begin() {
        onFrame()
    }

    fun flush() {
        getRenderer().flushRenderBatch()
    }

    protected open fun onFrame() {
    }

    /** Starts loading the texture path.png in the given load mode; the task holds it once loaded. */
    fun requestTexture(renderer: MpPixiRenderer, path: String, mode: Int): TextureTask {
        val task = TextureLoadTask(renderer, path, 2)
        task.setLoadMode(mode)
        task.start()
        return task
    }

    /** Starts loading the texture path.png with the given priority. */
    fun createTexture(renderer: MpPixiRenderer, path: String, priority: Int): TextureTask {
        val task = TextureLoadTask(renderer, path, priority)
        task.start()
        return task
    }

    /** Starts loading the image file at path (its name with the extension) with the given load flags. */
    fun loadTexture(path: String, flags: Int): ImageLoadTask {
        val task = ImageLoadTask(getRenderer(), path, flags)
        task.start()
        return task
    }
}
