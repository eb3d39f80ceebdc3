package rs.lib.mp.pixi

import android.opengl.GLES20
import rs.lib.mp.gl.core.Framebuffer

/**
 * A snapshot of a display object (its source): when the renderer draws it, it draws the source
 * into a texture of the renderer's viewport size, once, or every frame while live. Its image is
 * the sprite that shows that texture; the image is added to the stage apart from the snapshot.
 */
class SnapshotDisplay : DisplayObject(), Drawable2 {
    private var source: DisplayObject? = null
    private var live = false
    private var drawn = false
    private var texture: Texture? = null
    private var framebuffer: Framebuffer? = null
    private val image = TextureSprite(null)

    fun getImage(): TextureSprite = image

    fun setSource(value: DisplayObject?) {
        source = value
        drawn = false
    }

    fun setLive(value: Boolean) {
        live = value
    }

    override fun render(renderer: MpPixiRenderer) {
        val source = source ?: return
        if (drawn && !live) return
        val width = renderer.viewportWidth
        val height = renderer.viewportHeight
        val texture = texture ?: Texture(renderer.spriteBatch, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, width, height).also {
            texture = it
            image.setTexture(SubTexture(it))
            image.setSize(width.toFloat(), height.toFloat())
        }
        val framebuffer = framebuffer ?: Framebuffer(renderer, width, height).also {
            it.initialize()
            framebuffer = it
        }
        framebuffer.bind()
        framebuffer.attachTexture(0, texture, true)
        renderer.renderObject(source)
        framebuffer.unbind()
        drawn = true
    }

    /** Frees the texture and the framebuffer, then disposes the snapshot and its image. */
    fun destroy() {
        framebuffer?.release()
        framebuffer = null
        texture?.dispose()
        texture = null
        image.dispose()
        dispose()
    }
}
