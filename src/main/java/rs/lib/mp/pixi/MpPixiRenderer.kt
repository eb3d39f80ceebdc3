/*
 * Drives one render loop over a PixiStage. renderFrame runs the queued pre-render tasks, begins
 * the sprite batch, updates stage transforms and renders the batch. It then counts frames per
 * second, runs pending thread-controller work and the queued post-render tasks, and signals
 * onFrameEnd. Other code adds to the task lists only inside threadController.post callbacks, never
 * directly. A lazily built DelayTimer sets isDirty through a listener wired on the worker thread;
 * while isDirty holds, frames only fire onFrameStart and staticRenderEvents. queryGlCapabilities
 * fills the GL limits that isHighPerformance, isLowEnd and texture code read.
 */
package rs.lib.mp.pixi

import app.core2.Callback2
import app.core2.getEventLoop
import app.core2.getWorkerThread
import app.core2.logInfo
import app.core2.nowMillis
import kotlin.math.min
import platform.Platform
import app.render.GL
import app.render.ShaderCache
import render.SurfaceState
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import app.thread.GlThreadController
import sound.SoundManager
import app.time.DelayTimer

abstract class MpPixiRenderer(val name: String) {
    companion object {
    }

    /**
     * Filled by queryGlCapabilities from the GL maximum texture size; stays 0 until that runs.
     */
    var maxTextureSize: Int = 0
        private set
    /**
     * Set by queryGlCapabilities: true when the version is 3 and color_buffer_half_float is
     * listed, or when the version string names OpenGL ES 3.2.
     */
    var isHalfFloatSupported: Boolean = false
        private set

    /** The heavier effects (interactive water) run where the GL renders to half-float textures. */
    fun isHighPerformance(): Boolean = isHalfFloatSupported

    /** A renderer short of the heavier effects, which skips the lighter transitions too. */
    fun isLowEnd(): Boolean = !isHighPerformance()

    /** Asks for a frame where frames are drawn on request only (see isDrawNeeded). */
    open fun requestRedraw() {}
    var isPaused: Boolean = false
        private set
    /**
     * Optional 2D affine in six floats, rows (0,1,2) and (3,4,5), that ShaderDrawable.render
     * multiplies onto each object's world transform; null leaves objects as they are.
     */
    var transform: FloatArray? = null
    var renderStats: Rectangle? = null
    var isRendering = false
    lateinit var threadController: GlThreadController
        protected set

    lateinit var stage: PixiStage

    var isReady: Boolean = false

    protected lateinit var renderBatch: BatchRenderer
    var surfaceState: SurfaceState? = null
    var viewportWidth: Int = 0
        private set
    var viewportHeight: Int = 0
        private set
    var isDisposed: Boolean = false
        private set
    /**
     * FPS bookkeeping for renderFrame: a lastFrameTime of 0 means no frame has been timed yet.
     */
    private var lastFrameTime = 0L
    private var frameTimeAccumulator = 0
    private var frameCount = 0
    private var frameIntervalMs = 0L
    var lastFps = 0
        private set
    private var lastFrameTimestamp = -1L
    private var isActive = false
    /**
     * Only 2 or 3; queryGlCapabilities picks 3 only when the version string contains OpenGL ES 3.
     */
    var glVersion: Int = 2
        private set

    abstract val isDrawNeeded: Boolean
    /**
     * True for a renderer that draws at once, with no frames to animate a transition over.
     */
    open val isImmediate: Boolean
        get() = false
    var isDirty: Boolean = false
    var scene: SoundManager? = null
    var maxAnisotropy: Int = 1
        private set
    var scaleFactor: Float = 1f
    /**
     * Starts at 50 while frameIntervalMs stays 0, until setTargetFps is called with a different
     * value.
     */
    private var targetFps = 50
    /**
     * Both lists are drained by renderFrame in insertion order, pre tasks before drawing and post
     * tasks after it.
     */
    private val preRenderTasks = ArrayList<() -> Unit>()
    private val postRenderTasks = ArrayList<() -> Unit>()
    /**
     * Identity until setViewportSize writes the orthographic terms that map pixel coordinates to
     * clip space.
     */
    val projectionMatrix: FloatArray = MatrixUtils.createIdentity4()

    fun onRender() {
    }

    open fun onReset() {}

    fun isContextReady(): Boolean {
        // Passes whenever the strict-context flag is off; with the flag on, surfaceState must be
        // set (checkNotNull throws otherwise) and not lost.
        return !Platform.FeatureFlags.isStrictContextCheck() || !checkNotNull(surfaceState).isLost()
    }

    abstract fun createSpriteBatch(): SpriteBatch

    /**
     * Draws dob only if it is visible through its ancestors, but flushes the batch in either case.
     */
    fun renderObject(dob: DisplayObject) {
        if (dob.isWorldVisible()) {
            renderBatch.drawObject(dob)
        }
        renderBatch.flush()
    }

    fun setViewportSize(width: Int, height: Int) {
        // An unchanged size returns early, so viewportChangedEvent listeners are not told and the
        // GL viewport is not reset.
        if (viewportWidth == width && viewportHeight == height) {
            return
        }
        viewportWidth = width
        viewportHeight = height

        // Maps pixels to clip space with y pointing down: for width 800, x=0 gives -1 and x=800
        // gives 2/800*800-1=1; for height 600, y=0 gives 1 and y=600 gives -1. A zero size yields
        // infinite terms.
        projectionMatrix[0] = 2f / width
        projectionMatrix[5] = -2f / height
        projectionMatrix[12] = -1f
        projectionMatrix[13] = 1f

        // stage is lateinit, so it must be assigned before the first resize.
        stage.setSize(width, height)
        GL.setViewport(0, 0, width, height)
        onViewportChanged.dispatch(null)
    }

    fun setTargetFps(fps: Int) {
        if (targetFps == fps) return
        targetFps = fps
        // Truncated to whole ms: 50 fps gives 20, 60 fps gives 16 (1000/60 is about 16.67).
        frameIntervalMs = (1000f / fps).toLong()
    }

    val onSurfaceDropped = EventSignal<Any>()
    val resourceCache = ShaderCache() // owned by renderer
    val shaderManager: ShaderCache
        get() = resourceCache

    fun shaders(): ShaderCache = resourceCache
    private val onContextRestored = EventSignal<Event>()
    val contextRestoredEvent: EventSignal<Event>
        get() = onContextRestored
    private val onViewportChanged = EventSignal<Any>()
    val viewportChangedEvent: EventSignal<Any>
        get() = onViewportChanged
    val onFrameStart = EventSignal<Any>()

    /** Told on the frames that draw nothing new (the slow timer's frames while the scene is still). */
    val staticRenderEvents = EventSignal<Event>()

    val onDispose = EventSignal<Any>()
    val onFrameEnd = EventSignal<Any>()


    /**
     * Runs the task at once only on the thread controller's own event loop with a ready context;
     * otherwise it waits for the pre-render step of a later non-dirty frame.
     */
    fun runOnRenderThread(task: () -> Unit) {
        if (isOnGlThread() && isContextReady()) {
            task()
        } else {
            threadController.post {
                preRenderTasks.add(task)
            }
        }
    }

    /**
     * Needs a current GL context. The extension string must not be null, or checkNotNull throws.
     * Anisotropy is capped at 8 when filter_anisotropic is listed (a reported 16 becomes 8) and
     * set to 0 otherwise.
     */
    protected fun queryGlCapabilities() {
        val floatArray = FloatArray(1)
        val intArray = IntArray(1)
        val supportedExtensions = checkNotNull(GL.getString(GL.extensionsId))
        if (supportedExtensions.contains("filter_anisotropic")) {
            GL.getFloatv(GL.maxAnisotropyId, floatArray)
            this.maxAnisotropy = min(floatArray[0].toInt(), 8)
        } else {
            this.maxAnisotropy = 0
        }
        GL.getIntegerv(GL.maxTextureSizeId, intArray)
        this.maxTextureSize = intArray[0]

        // A null version string counts as 2.0.
        val version = GL.getString(GL.versionId) ?: "2.0"
        this.glVersion = if (version.contains("OpenGL ES 3.")) 3 else 2
        logInfo("glVersion=$glVersion")
        this.isHalfFloatSupported = (this.glVersion >= 3 &&
                supportedExtensions.contains("color_buffer_half_float")) ||
                version.contains("OpenGL ES 3.2")
    }

    /**
     * Deactivating clears isDirty and stops the frame timer; activating only sets the flag, and
     * renderFrame then starts the timer.
     */
    fun setActive(value: Boolean) {
        if (!value) {
            isDirty = false
            frameTimer.stop()
        }
        isActive = value
    }

    fun checkGlThread(from: String) {
        if (!isOnGlThread()) {
            throw RuntimeException("$from Wrong GL thread")
        }
    }

    /** Runs the block on the render thread, as postRunnable. */
    fun runInRenderThread(block: () -> Unit) = postRunnable(Callback2 { block() })

    /**
     * The callback becomes a post-render task, so it runs after the stage is drawn in a later
     * frame, not immediately.
     */
    fun postRunnable(runnable: Callback2) {
        val prt = { runnable.run() }
        addPostRenderTask(prt)
    }

    /**
     * Queues into preRenderTasks, which run before the stage is rendered.
     */
    fun addPreRenderTask(task: () -> Unit) {
        threadController.post {
            preRenderTasks.add(task)
        }
    }

    /**
     * Queues into postRenderTasks, which run after the stage has been rendered.
     */
    fun addPostRenderTask(task: () -> Unit) {
        threadController.post {
            postRenderTasks.add(task)
        }
    }

    /**
     * Detaches the dirty listener and disposes the shader cache; touching frameTimer here creates
     * it if it was never used.
     */
    open fun dispose2() {
        isDisposed = true
        frameTimer.changeEvent.removeListener(dirtyListener)
        resourceCache.dispose()
    }

    fun renderFrame() {
        // Nothing runs once the thread controller has stopped.
        if (threadController.isStopped) return

        // While active and not dirty, a stopped frame timer is cancelled and started again.
        if (isActive && !isDirty && frameTimer.isRunning.not()) {
            frameTimer.cancel()
            frameTimer.start()
        }

        // A dirty frame returns before tasks, drawing and FPS counting; this method does not clear
        // isDirty, only setActive(false) or an outside write does.
        if (isDirty) {
            onFrameStart.dispatch(null)
            staticRenderEvents.dispatch(null)
            return
        }

        // The count is taken first, so only those entries run and are removed; anything appended
        // meanwhile waits for the next frame.
        val processedPreTasks = preRenderTasks.size
        if (processedPreTasks != 0) {
            repeat(processedPreTasks) { index ->
                preRenderTasks[index]()
            }
            preRenderTasks.subList(0, processedPreTasks).clear()
        }

        val stage = checkNotNull(this.stage)
        spriteBatch.begin()
        stage.updateTransform()
        renderBatch.render()

        // The first timed frame only records its time. Later frames add the elapsed ms, and at
        // 1000 the count so far becomes lastFps and both reset, dropping any overshoot. With
        // frames 20 ms apart, the sum reaches 1000 on the 50th addition, when 49 frames are
        // counted, so lastFps is 49 and counting restarts at 1.
        val currentTime = nowMillis()
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTime
        } else {
            // Elapsed time since the previous frame, never negative.
            val sanitizedFrameTime = (currentTime - lastFrameTime).let { if (it < 0L) 0L else it }

            // Update lastFrameTime for the next iteration.
            lastFrameTime = currentTime

            // Accumulate frame time; when it reaches 1000ms, save the frame count and reset.
            frameTimeAccumulator += sanitizedFrameTime.toInt()
            if (frameTimeAccumulator >= 1000) {
                lastFps = frameCount
                frameCount = 0
                frameTimeAccumulator = 0
            }

            frameCount++
        }
        threadController.runPending()

        // Same snapshot rule as the pre-render tasks.
        val processedPostTasks = postRenderTasks.size
        if (processedPostTasks != 0) {
            repeat(processedPostTasks) { index ->
                postRenderTasks[index]()
            }
            postRenderTasks.subList(0, processedPostTasks).clear()
        }

        onFrameEnd.dispatch(null)
        if (isDrawNeeded) {
            onContextRestored.dispatch(null)
        }
    }

    /**
     * Identity comparison with the current thread's event loop.
     */
    private fun isOnGlThread() = threadController === getEventLoop()

    val batchCapacity: Int
        get() = renderBatch.getQuadCount()

    /**
     * Created on first access through the subclass's createSpriteBatch.
     */
    val spriteBatch: SpriteBatch
        get() = spriteBatchLazy.value

    val drawCalls: Int
        get() = renderBatch.getPreviousQuadCount()

    fun flushBatch() {
        spriteBatch.flush()
    }

    fun flushRenderBatch() = renderBatch.flush()

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    /**
     * Bytes to MiB: 5,242,880 gives 5.0.
     */
    val memoryUsageMb: Double
        get() {
            return spriteBatch.memoryUsage / 1024 / 1024.0
        }

    private val spriteBatchLazy: Lazy<SpriteBatch> = lazy { createSpriteBatch() }

    /**
     * Created on first use, by the init block's worker-thread post, renderFrame, setActive or
     * dispose2.
     */
    private val frameTimerLazy: Lazy<DelayTimer> = lazy { DelayTimer(2000, 1) }
    private val frameTimer: DelayTimer
        get() = frameTimerLazy.value


    /**
     * Fires on the frame timer's changeEvent and switches renderFrame to its static path.
     */
    private val dirtyListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            this@MpPixiRenderer.isDirty = true
        }
    }

    /**
     * Registration runs on the worker thread, so it completes some time after construction.
     */
    init {
        getWorkerThread().post {
            frameTimer.changeEvent.addListener(dirtyListener)
        }
    }
}
