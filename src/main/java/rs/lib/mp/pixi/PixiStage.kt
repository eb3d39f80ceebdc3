package rs.lib.mp.pixi

import app.core2.currentThreadId
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.BoxManager
import app.ui.UiManager
import scene.SceneTracker
import text2.FontManager
import app.time.DelayTimer

/**
 * One stage per thread: the constructor registers it in instances under the creating thread's id,
 * so current only resolves on that thread.
 */
open class PixiStage(
    val renderer: MpPixiRenderer,
) : DisplayObjectContainer() {

    var width: Int = 0
        private set
    var height: Int = 0
        private set

    private var atlas: TextureAtlas? = null
    private var ascending: Boolean = false
    private var colorValue: Int = 0

    /**
     * Captured once at construction; doDispose removes by this id, so disposing from another
     * thread still clears the right entry.
     */
    private val instanceId: Long = currentThreadId()
    private val timerListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            timerEvents.dispatch(null)
        }
    }

    val stageEvents: EventSignal<StageEvent> = EventSignal()

    val glEvents: EventSignal<GlEvent> = EventSignal()

    private val mouseHelperLazy = lazy { MouseHelper(this) }
    private val glDisplayLazy = lazy { BoxManager(this) }
    private val rendererHelperLazy = lazy { PixiRendererFactory.createDisplayRenderer(renderer) }
    private val sceneTrackerLazy = lazy { SceneTracker(this) }

    /**
     * Each matrix array is allocated once and exposed as a val, so callers write into it in place
     * rather than replacing it.
     */
    val v: FloatArray = ColorMatrixUtil.identityMatrix()

    /** The same reusable matrix, under the name the sky's clouds read it by. */
    val tempColorTransform: FloatArray
        get() = v

    val overlayColor: FloatArray = ColorMatrixUtil.identityMatrix()

    val shadowColor: FloatArray = ColorMatrixUtil.identityMatrix()

    val mouseHelper: MouseHelper
        get() = mouseHelperLazy.value

    val glDisplay: BoxManager
        get() = glDisplayLazy.value

    val rendererHelper: FontManager
        get() = rendererHelperLazy.value

    val sceneTracker: SceneTracker
        get() = sceneTrackerLazy.value

    /** The style that controls read their colours and alphas from; kept by the scene tracker. */
    val style: SceneTracker
        get() = sceneTracker

    @get:JvmName("uiManagerValue")
    val uiManager: UiManager by lazy { UiManager(this) }

    fun getUiManager(): UiManager = uiManager

    /** Whether the stage fills the device's screen, less its bars, rather than a pane of a split screen. */
    fun isFullscreen(): Boolean {
        val metrics = android.content.res.Resources.getSystem().displayMetrics
        return width >= metrics.widthPixels && height >= metrics.heightPixels * 3 / 4
    }

    val isAscending: Boolean
        get() = ascending

    /**
     * 1 when height is at least width, otherwise 2; follows ascending, which only setSize changes.
     */
    val direction: Int
        get() = if (ascending) 1 else 2

    @JvmField
    var sizeEvents: EventSignal<Any?> = EventSignal()

    val frameEvents: EventSignal<Any?> = EventSignal()

    val timerEvents: EventSignal<Any?> = EventSignal()

    val rgb: FloatArray = FloatArray(3)

    // Fires timerEvents every 12 hours
    private val clock: DelayTimer = DelayTimer(12L * 60L * 60L * 1000L)

    init {
        // A second stage created on the same thread replaces the first in instances, and only
        // disposing the registered one removes the entry.
        synchronized(instances) { instances[instanceId] = this }
        stage = this
        clock.changeEvent.addListener(timerListener)
        clock.start()
        isInteractive = true
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.stageRoot = this
    }

    override fun addChildAt(child: DisplayObject, i: Int) {
        super.addChildAt(child, i)
        child.stageRoot = this
    }

    /**
     * The listener is removed before the clock stops, so a timer event arriving during teardown no
     * longer reaches timerEvents.
     */
    override fun doDispose() {
        synchronized(instances) {
            if (instances[instanceId] === this) instances.remove(instanceId)
        }
        // Reading rendererHelper, sceneTracker or glDisplay here creates them if they were never
        // used, only to release them.
        rendererHelper.release()
        atlas?.dispose()
        atlas = null
        sceneTracker.dispose()
        glDisplay.cancelValidation()
        clock.changeEvent.removeListener(timerListener)
        clock.stop()
    }

    fun dispatchGlEvent(glEvent: GlEvent) {
        glEvents.dispatch(glEvent)
    }

    fun dispatchRsEvent(rsEvent: DisplayEvent, l: Long) {
        mouseHelper.handleEvent(rsEvent, l)
    }

    fun dispatchStageEvent(glEvent: StageEvent) {
        stageEvents.dispatch(glEvent)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.stageRoot = null
    }

    override fun updateTransform() {
        for (i in 0 until children.size) {
            val child = children[i] as DisplayObject
            child.updateTransform()
        }
    }

    fun setColor3(color: Int) {
        colorValue = color
        // Unpacks 0xRRGGBB into 0..1 channels; 0xFF8000 gives 1.0, about 0.502, 0.0. Bits above 24
        // are ignored.
        rgb[0] = ((color shr 16) and 0xFF) / 255f
        rgb[1] = ((color shr 8) and 0xFF) / 255f
        rgb[2] = (color and 0xFF) / 255f
    }

    fun setSize(newWidth: Int, newHeight: Int) {
        // sizeEvents fires only on an actual change; a square size counts as ascending.
        if (width != newWidth || height != newHeight) {
            width = newWidth
            height = newHeight
            ascending = newWidth <= newHeight
            sizeEvents.dispatch(null)
        }
    }

    fun setAtlas(value: TextureAtlas) {
        atlas = value
        rendererHelper.init(value)
    }

    fun getAtlas(): TextureAtlas {
        val value = atlas
        // Throws IllegalStateException until setAtlas has been called, and again after dispose
        // clears it.
        checkNotNull(value)
        return value
    }

    companion object {

        private val instances: HashMap<Long, PixiStage> = HashMap()

        val current: PixiStage
            get() {
                // Throws if no stage was created on the calling thread or it has been disposed.
                return checkNotNull(synchronized(instances) { instances[currentThreadId()] })
            }

        /** The stage of the calling thread, whose scratch colour transform (v) parts share. */
        @JvmStatic
        fun getShared(): PixiStage = current

        /** The stage of the calling thread, null when none was created there. */
        @JvmStatic
        fun findShared(): PixiStage? = synchronized(instances) { instances[currentThreadId()] }

        val instance: PixiStage get() = current

        /** The shared stage, whose scratch colour transform (v) parts fill and apply at once. */
        val sheet: PixiStage get() = current
    }

    fun interface Factory {
        fun create(renderer: MpPixiRenderer): PixiStage
    }
}
