/*
 * Hosts a GlPixiRenderer in a GLSurfaceView, queues touches, scrolls and pinch-scales to the
 * renderer's stage on the GL thread, and exposes a created signal. The init setup runs before
 * setRenderer, because GLSurfaceView rejects configuration calls after it. Pausing has two stages:
 * with Logger.pauseOverride on, onPause only marks the view paused, and the base pause is deferred
 * to the worker thread on the next frame start. onResume resumes the base view only when that
 * deferred pause happened or no override is set.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.nowMillis
import app.event.Signal
import app.eventloop.EventLoopThread
import app.gl.GlPixiRenderer
import input.TouchEvent
import log.Logger
import app.texture.AssetHub
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.GlScaleEvent
import rs.lib.mp.pixi.GlScrollEvent
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage

abstract class YoGLSurfaceView(context: Context) : GLSurfaceView(context) {
    /**
     * Holds the latest touch event. It is set in onTouchEvent before the gesture detectors run,
     * and their checkNotNull calls depend on it.
     */
    private var currentGlEvent: DisplayEvent? = null
    private var isPaused = false
    val c: Context = context
    /**
     * True once the deferred base onPause has run; onResume clears it.
     */
    internal var isSuperPause = false
    @JvmField
    val onSurfaceCreated = Signal<Event>()
    @JvmField
    var isSurfaceCreated = false
    @JvmField
    val onTouch = EventSignal<DisplayEvent>()

    /**
     * Pauses the render thread first if a surface exists, then lets the subclass clean up, then
     * detaches both renderer listeners before disposing the renderer.
     */
    fun dispose() {
        if (this.isSurfaceCreated) {
            this.renderer.threadController.setPaused(true)
        }
        doDispose()
        renderer.onFrameStart.removeListener(onPausedRender)
        renderer.onDispose.removeListener(onGlSurfaceCreatedHandler)
        this.renderer.dispose2()
    }

    @JvmField
    val renderer = GlPixiRenderer("app", this, object : PixiStage.Factory {
        override fun create(renderer: MpPixiRenderer) = AssetHub(renderer)
    })

    private val onGlSurfaceCreatedHandler = object : EventListener<Any> {

        override fun onEvent(e: Any) {
            // The flag is set before the subclass hook and the signal, so both see
            // isSurfaceCreated as true.
            this@YoGLSurfaceView.isSurfaceCreated = true
            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(Event("created"))
        }
    }

    protected abstract fun doGlSurfaceCreated()

    protected open fun doDispose() {

    }

    private val onPausedRender = object : EventListener<Any> {
        override fun onEvent(e: Any) {

            // The checks run on the worker thread, and together they make the base pause happen at
            // most once per pause.
            getWorkerThread().post {
                if (!this@YoGLSurfaceView.isPaused()) return@post
                if (this@YoGLSurfaceView.isSuperPause) return@post
                this@YoGLSurfaceView.isSuperPause = true

                super@YoGLSurfaceView.onPause()
            }
        }
    }

    override fun onPause() {
        isPaused = true
        // With the override on, the base view keeps rendering, and onPausedRender completes the
        // pause later.
        if (!Logger.pauseOverride) {
            super.onPause()
        }
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }
        // Without the override, the base view was already paused in onPause, so here it is always
        // resumed.
        if (!Logger.pauseOverride || isSuperPause) {
            super.onResume()
            isSuperPause = false
        }
    }


    fun isPaused() = isPaused

    fun onAppActivityResume() {
        Logger.info("AppGlSurface.onAppActivityResume()")
    }

    protected val stage: PixiStage
        get() = renderer.stage

    val threadController: EventLoopThread
        get() = renderer.threadController as EventLoopThread


    private val simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            var e = e2
            val time = System.currentTimeMillis()
            // The framework may reuse e2 after this returns, so a copy is taken and recycled on
            // the GL thread once it has been dispatched.
            e = MotionEvent.obtain(e)
            val ge = GlScrollEvent(checkNotNull(currentGlEvent), TouchEvent(e, time), distanceX, distanceY, 0)
            queueEvent {
                stage.dispatchStageEvent(ge)
                e.recycle()
            }
            return true
        }
    })

    private val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Phase codes are 1 from onScaleBegin, 0 from onScale and 2 from onScaleEnd.
            val ge = GlScaleEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
            queueEvent { stage.dispatchGlEvent(ge) }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val ge = GlScaleEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
            queueEvent { stage.dispatchGlEvent(ge) }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val ge = GlScaleEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
            queueEvent { stage.dispatchGlEvent(ge) }
        }
    })

    init {
        // Client version 2 also makes the component-size config chooser below ask for ES 2 capable
        // configs. The context itself comes from ContextFactory.
        setEGLContextClientVersion(2)
        setEGLContextFactory(ContextFactory())
        renderer.onFrameStart.addListener(onPausedRender)
        renderer.onDispose.addListener(onGlSurfaceCreatedHandler)
        try {
            // One device model gets a 16-bit depth buffer and all others get none. Every case asks
            // for 8-bit RGBA and a 1-bit stencil.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
        if (Logger.preserveEglContext) {
            setPreserveEGLContextOnPause(true)
        }
        if (!Config.logEnabled) {
            this.scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Pending worker-thread tasks are flushed before the new touch is handled.
        getWorkerThread().flush()
        val timestamp = System.currentTimeMillis()
        // The copy outlives this call. It is recycled on the GL thread whether or not the renderer
        // is drawing, so every copy taken here is released.
        val e = MotionEvent.obtain(event)
        val glEvent = TouchEvent(e, timestamp)
        currentGlEvent = glEvent
        queueEvent {
            if (renderer.isRendering) {
                stage.dispatchRsEvent(glEvent, timestamp)
            }
            (glEvent.nativeEvent as MotionEvent).recycle()
        }
        simpleGestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)

        // The subclass result becomes the return value, so by default every touch is consumed.
        // onTouch listeners receive the original event, not the copy.
        val result = doTouchEvent(event)
        val timedEvent = TouchEvent(event, nowMillis())
        onTouch.dispatch(timedEvent)
        return result
    }

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
