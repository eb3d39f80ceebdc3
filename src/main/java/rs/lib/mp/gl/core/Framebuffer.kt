package rs.lib.mp.gl.core

import android.opengl.GLES20
import app.render.GL
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

/**
 * A GL framebuffer that draws into textures handed to it: bind, attach a texture to a colour slot
 * (cleared on request), draw, unbind. While bound the viewport is the framebuffer's size; unbind
 * gives the renderer's back.
 */
class Framebuffer(private val renderer: MpPixiRenderer, width: Int, height: Int) {
    var width = width
        private set
    var height = height
        private set
    private var id = 0

    fun initialize() {
        val ids = IntArray(1)
        GLES20.glGenFramebuffers(1, ids, 0)
        id = ids[0]
    }

    fun release() {
        if (id != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(id), 0)
        id = 0
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun bind() {
        GL.bindFramebuffer(id)
        GL.setViewport(width, height)
    }

    fun unbind() {
        GL.bindFramebuffer(GL.defaultFramebuffer())
        GL.setViewport(renderer.viewportWidth, renderer.viewportHeight)
    }

    /** Draws into the texture through colour slot conf; clearColor clears it to transparent first. */
    fun attachTexture(conf: Int, texture: Texture, clearColor: Boolean) {
        if (texture.textureId == 0) texture.upload()
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + conf, texture.target, texture.textureId, 0)
        if (clearColor) {
            GL.clearColor(0f, 0f, 0f, 0f)
            GL.clear(GL.getColorBufferBit())
        }
    }

    /** Names the pass in the GL log while debugging; reports a GL error raised so far. */
    fun debugLabel(label: String) {
        GL.checkError(label)
    }
}
