/*
 * Connects a GLSurfaceView's renderer callbacks to the pixi renderer. onSurfaceCreated stores the
 * GL context and makes a new batch renderer. While isRendering is false, it also creates the
 * thread controller and the stage. The next onSurfaceChanged then rebuilds the resource cache and
 * batch once and sets the viewport. Frames are drawn through renderFrame, and redraw requests are
 * forwarded to the view.
 */
package app.gl

import android.opengl.GLSurfaceView
import app.core2.CrashReporter
import app.core2.currentThreadName
import app.core2.logInfo
import app.render.GL
import app.thread.GlThreadController
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.SpriteBatch

open class GlPixiRenderer(
        name: String,
        private val glView: GLSurfaceView,
        private val stageBuilder: PixiStage.Factory
) : MpPixiRenderer(name), GLSurfaceView.Renderer {
    @JvmField
    var gl: GL10? = null
    /**
     * Set by each onSurfaceCreated and cleared by the following onSurfaceChanged, so a full
     * rebuild happens once per new surface and later size changes only update the viewport.
     */
    private var needsInit = true


    /**
     * Disposes the cached resources and the current batch renderer, then installs a fresh one, so
     * drawing after a surface change uses a batch renderer made after that change.
     */
    private fun rebuildStage() {
        resourceCache.dispose()
        renderBatch.dispose()
        renderBatch = BatchRenderer(this)
    }

    /**
     * The stage and batch renderer exist only after onSurfaceCreated sets isReady, and the thread
     * controller only once isRendering is set, so each is disposed only behind its flag.
     */
    override fun dispose2() {
        super.dispose2()
        if (isReady) {
            stage.dispose()
            check(!renderBatch.isDisposed())
            renderBatch.dispose()
        }
        spriteBatch.dispose()
        if (isRendering) {
            threadController.dispose()
        }
    }


    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        if (needsInit) {
            needsInit = false
            flushBatch()
            onSurfaceDropped.dispatch(Event("dropped"))
            rebuildStage()
            setViewportSize(width, height)
            onDispose.dispatch(Event("created"))
        } else {
            setViewportSize(width, height)
        }
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        logInfo("AndroidPixiRenderer.onSurfaceCreated()")
        isReady = true
        renderBatch = BatchRenderer(this)
            // A context that is already present means a surface was created before; this is
            // reported, then the new context replaces the old one.
            if (this.gl != null) CrashReporter.logException(IllegalStateException("glContext lost"))
            this.gl = gl
            needsInit = true
            surfaceState = GL.createSurfaceState()
            if (!isRendering) {
                this.threadController = GlThreadController(this.glView)
                logInfo("GL threadController created, value=${this.threadController}, currentThreadName=${currentThreadName()}")
                this.isRendering = true
                this.stage = stageBuilder.create(this)
            }
            queryGlCapabilities()
    }

    /**
     * A draw counts as needed only in on-demand mode, because in continuous mode the view calls
     * onDrawFrame by itself.
     */
    override val isDrawNeeded: Boolean
        get() = glView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY

    fun requestRender() {
        glView.requestRender()
    }

    override fun requestRedraw() = requestRender()

    fun setRenderingEnabled(value: Boolean) {
        super.setActive(value)
    }

    /**
     * A paused renderer draws for 2 s more, then only tells its frame starts (the surface view
     * pauses on them); resumed, it draws again.
     */
    fun setPaused(paused: Boolean) = setActive(paused)

    /**
     * Every sprite batch made by this renderer also samples bitmap statistics in debug mode.
     */
    override fun createSpriteBatch(): SpriteBatch = FrameStatsLogger(this)

    override fun onDrawFrame(gl: GL10?) {
        renderFrame()
    }
}
