/*
 * A composite task that loads one mipmapped texture atlas matched to the current screen
 * resolution. A resolution of 5 is served by the resolution-4 atlas, scaled up. atlasTexture stays
 * null until the atlas load succeeds. atlasTask is assigned only in doInit, so reading
 * atlasTexture earlier throws.
 */
package app.texture

import device.ScreenResolution
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureResolution
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

class TextureAtlasTask(private val renderer: MpPixiRenderer) : CompositeTask() {
    lateinit var atlasTask: TextureAtlasLoadTask
        private set
    val atlasTexture: TextureAtlas?
        get() {
            if (!this.atlasTask.isSuccess) {
                return null
            }
            return this.atlasTask.textureAtlas
        }
    val atlas get() = atlasTexture
    /**
     * Holds the resolution actually loaded, which is 4 when the screen reports 5.
     */
    var resolution = 0

    /**
     * Cancelling the inner atlas load marks this composite cancelled as well.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (this.atlasTask.isCancelled) {
            this.isCancelled = true
        }
    }

    override fun doInit() {
        var alpha = 1f
        var resolution = ScreenResolution.current()
        // Resolution 5 loads the resolution-4 atlas and scales it by the ratio of the two scaleOf
        // values.
        if (resolution == 5) {
            alpha = TextureResolution.scaleOf(5) / TextureResolution.scaleOf(4)
            resolution = 4
        }
        this.resolution = resolution
        this.atlasTask = TextureAtlasLoadTask(renderer, Layer.atlasPathFor(resolution), Layer.atlasNameFor(resolution), 2)
        atlasTask.setUseMipmaps(true)
        atlasTask.scale = alpha
        atlasTask.loadMode = atlasSizeFor(resolution)
        add(this.atlasTask)
    }

    /**
     * Returns scale times 512, truncated; for example a scale of 1.5 gives 768. The result is used
     * as loadMode.
     */
    private fun atlasSizeFor(i: Int): Int {
        val scale = TextureResolution.scaleOf(i)
        return (scale * 512).toInt()
    }

    fun clear() {
    }
}
