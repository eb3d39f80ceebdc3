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
}
