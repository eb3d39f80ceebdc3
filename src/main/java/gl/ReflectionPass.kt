package gl

import android.opengl.GLES20
import app.core2.Config
import app.render.GL
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

/**
 * A pass that draws into a texture instead of the screen (the landscape's reflection): begin
 * binds the pass's framebuffer at the pass's size, drawTexture makes a texture its target (and
 * clears it), end gives the screen and the renderer's viewport back.
 */
class ReflectionPass(private val renderer: MpPixiRenderer, private var width: Int, private var height: Int) {
    private var framebuffer = 0

    fun begin() {
        if (framebuffer == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            framebuffer = ids[0]
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GL.setViewport(width, height)
    }

    fun drawTexture(attachment: Int, texture: Texture, clear: Boolean) {
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + attachment,
            GLES20.GL_TEXTURE_2D, texture.textureId, 0)
        if (clear) GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    /** A label in the GL trace, in debug builds. */
    fun mark(label: String) {
        if (Config.debugMode) GL.debugTrace(label)
    }

    fun end() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GL.defaultFramebuffer())
        GL.setViewport(renderer.viewportWidth, renderer.viewportHeight)
    }

    fun resize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun dispose() {
        if (framebuffer == 0) return
        GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        framebuffer = 0
    }
}
