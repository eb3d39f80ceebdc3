package app.render

import android.opengl.GLES20
import android.opengl.GLES30
import app.core2.logError
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

/**
 * A GL framebuffer that draws into textures of its own, as the particle system keeps its state
 * (the role of rs.lib.mp.gl.core.Framebuffer, with texture slots). addTexture gives a slot its
 * texture kind: channels (4 is RGBA, else RGB), half floats when halfFloat is 1, nearest sampling
 * when nearest is 1; create makes the textures and the framebuffer; the texture of slot 0 is the
 * one drawn into. swapTextures exchanges two slots, so that a pass reads one while it writes the
 * other; bind(true) attaches slot 0 anew. While bound the viewport is the framebuffer's size;
 * unbind gives the renderer's back.
 */
class HostActivity(private val renderer: MpPixiRenderer, private var width: Int, private var height: Int) {
    private class Slot(val channels: Int, val halfFloat: Boolean, val nearest: Boolean)

    private val slots = HashMap<Int, Slot>()
    private val textures = HashMap<Int, Texture>()
    private var id = 0

    fun addTexture(index: Int, channels: Int, halfFloat: Int, nearest: Int) {
        slots[index] = Slot(channels, halfFloat == 1, nearest == 1)
    }

    fun create() {
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        id = ids[0]
        createTextures()
    }

    private fun createTextures() {
        for ((index, slot) in slots) {
            val format = if (slot.channels == 4) GLES20.GL_RGBA else GLES20.GL_RGB
            val type = if (slot.halfFloat) GLES30.GL_HALF_FLOAT else GLES20.GL_UNSIGNED_BYTE
            val texture = Texture(renderer.spriteBatch, GLES20.GL_TEXTURE_2D, format, type, width, height)
            texture.upload()
            if (slot.nearest) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
            }
            textures[index] = texture
        }
    }

    /** Binds the framebuffer and draws into the texture of slot 0. */
    fun attach() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)
        val target = textures[0] ?: return
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, target.textureId, 0)
    }

    /** False, with the status logged, when the framebuffer cannot be drawn into. */
    fun checkStatus(tag: String): Boolean {
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) return true
        logError("$tag: framebuffer incomplete, status=$status")
        return false
    }

    fun bind(attach: Boolean) {
        if (attach) attach() else GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)
        GL.setViewport(width, height)
    }

    fun unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GL.defaultFramebuffer())
        GL.setViewport(renderer.viewportWidth, renderer.viewportHeight)
    }

    fun swapTextures(a: Int, b: Int) {
        val ta = textures[a]
        val tb = textures[b]
        if (tb != null) textures[a] = tb else textures.remove(a)
        if (ta != null) textures[b] = ta else textures.remove(b)
    }

    fun getTexture(index: Int): Texture? = textures[index]

    /** New textures of the new size, their content undefined. */
    fun resize(newWidth: Int, newHeight: Int) {
        if (width == newWidth && height == newHeight) return
        width = newWidth
        height = newHeight
        disposeTextures()
        createTextures()
        attach()
        unbind()
    }

    private fun disposeTextures() {
        for (texture in textures.values) texture.dispose()
        textures.clear()
    }

    fun dispose() {
        disposeTextures()
        if (id != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(id), 0)
        id = 0
    }
}
