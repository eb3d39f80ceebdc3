/*
 * Hosts a full-stage overlay with a solid background, one current page and a loading task, and
 * fades itself in and out. The loadingTask setter and setCurrentPage keep listeners on the task's
 * finish signal and the page's state signal. Both feed updateFinishedState, which reports through
 * loadingChange when "task finished and page ready" flips. The page is attached only while the
 * screen is visible and parented, and the screen follows the stage size while its content is
 * visible. show and hide route the caller's callback through pendingCallback and a per-direction
 * transitionCallback, which a fade delivers on completion or cancellation.
 */
package app.waitscreen

import app.core2.nowMillis
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.task.Task2
import text2.FontStyle
import yo.lib.mp.model.location.LocationManager

class WaitScreen : LayoutBox {
    private val alphaSignal = EventSignal<Any>()
    /**
     * Dispatched after every content visibility change, once page attachment has been updated.
     */
    @JvmField
    var contentVisibleSignal = EventSignal<Any>()

    /**
     * Dispatched only when alpha crosses between exactly 1 and any other value, not on every alpha
     * change.
     */
    @JvmField
    var alphaChangedSignal = EventSignal<Any>()

    lateinit var mediumFontStyle: FontStyle
    lateinit var titleFontStyle: FontStyle
    lateinit var temperatureFontStyle: FontStyle

    /**
     * Once set, the task cannot be cleared: assigning null after a task fails checkNotNull, and
     * re-assigning the same task does nothing.
     */
    var loadingTask: Task2? = null
        set(value) {
            if (field === value) return
            checkNotNull(value)
            // The finish listener leaves the old task before the field changes, and the finished
            // state is recomputed for the new task at the end.
            this.loadingTask?.onFinishSignal?.remove(loadTaskListener)
            val oldLoadingTask = field
            field = value
            // The page is told about the new and old task so it can move its listeners across.
            this.currentPage?.setTask(value, oldLoadingTask)
            value.onFinishSignal.add(loadTaskListener)
            updateFinishedState()
        }

    lateinit var locationManager: LocationManager

    fun interface DoneCallback {
        fun onDone(isDone: Boolean)
    }

    /**
     * The JVM getter is renamed so it does not clash with the getWaitPage() function; only
     * getWaitPage creates the page.
     */
    var waitPage: WaitPage? = null
        @JvmName("waitPageOrNull") get
        private set

    private var loadingFinished = false

    private var faded = false

    /**
     * transitionCallback is the show or hide step that a fade ends in; pendingCallback is the
     * caller's callback that this step forwards to.
     */
    private var transitionCallback: DoneCallback? = null
    private var pendingCallback: DoneCallback? = null
    private var fading = false
    var fadeDuration = .4f
    private var fadeStartTime: Long = 0
    private var fadeStartAlpha = 0f
    private var fadeTargetAlpha = 0f
    private var background = ColorSheet()
    private var fadeTicker = DelayTimer(1)
    private var currentPage:ScreenPage? = null

    constructor() : super() {
        name = "WaitScreen"
        background.color = 0x142637
        background.name = "background"
        this.addChild(background)
        currentPage = null
    }

    /**
     * The page is attached only while the screen is visible and has a parent; nothing happens when
     * that already matches.
     */
    private fun updatePageAttachment() {
        if (this.isDisposed) return
        var isVisible = this.isVisible && this.parent != null
        var page = currentPage ?: return
        if (page.isAttached == isVisible) return
        if (!isVisible) {
            page.detach()
            this.removeChild(page)
            return
        }
        this.addChild(page)
        page.setSize(this.width, this.height)
        page.attach()
        this.invalidate()
    }


    /**
     * Runs on each ticker event. dt is the elapsed fraction of fadeDuration, so 200 ms into a 0.4
     * s fade from 0 to 1 gives alpha 0.5. A clock that moved back restarts the timing from now.
     */
    private val fadeFrameListener = EventListener<Event> {
        val now = nowMillis()
        if (now < this.fadeStartTime) {
            fadeStartTime = now
        }
        var dt: Float = (now - fadeStartTime).toFloat() / (fadeDuration * 1000)
        var finished = false
        // Clamping at 1 lands exactly on the target alpha before completeFade ends the fade.
        if (dt > 1) {
            dt = 1f
            finished = true
        }
        val a: Float = this.fadeStartAlpha + (this.fadeTargetAlpha - fadeStartAlpha) * dt
        this.alpha = a
        if (finished) {
            completeFade()
        }
    }

    /**
     * Hidden screens ignore stage resizes.
     */
    private val stageResizeListener = EventListener<Any?> {
        if (!this.isVisible) return@EventListener
        val stage = checkNotNull(this.stage)
        this.setSize(stage.width.toFloat(), stage.height.toFloat())
        this.apply()
    }

    private val pageStateListener = EventListener<Any> { updateFinishedState() }

    private val showCallback = object : DoneCallback {
        override fun onDone(isDone: Boolean) {
            val cb = pendingCallback
            pendingCallback = null
            cb?.onDone(isDone)
        }
    }
    /**
     * Hiding ends with the screen invisible, after the caller's callback runs, even when the fade
     * was cancelled.
     */
    private val hideCallback = object : DoneCallback {
        override fun onDone(isDone: Boolean) {
            val cb = pendingCallback
            pendingCallback = null
            cb?.onDone(isDone)
            this@WaitScreen.isVisible = false
        }
    }

    // Loading counts as finished only when the task is finished and the current page is ready
    private fun updateFinishedState() {
        // Requires a loading task. loadingChange listeners are notified only when the combined
        // result flips.
        val t = checkNotNull(loadingTask)
        var f = t.isFinished
        val page = this.currentPage
        if (page != null) {
            f = if (f && page.ready) true else false
        }
        if (loadingFinished == f) return
        loadingFinished = f
        alphaSignal.dispatch(null)
    }

    private val loadTaskListener = EventListener<Event> { updateFinishedState() }

    /** Told when loading finishes, or starts again (see isLoading). */
    val loadingChange: EventSignal<Any>
        get() = alphaSignal

    /** Whether the screen still waits for its task to finish and its page to be ready. */
    fun isLoading(): Boolean = loadingTask != null && !loadingFinished

    /**
     * A running fade that is cut short reports false to the transition callback; otherwise only
     * the flag is cleared.
     */
    private fun cancelFade() {
        if (fading) {
            fadeTicker.stop()
            fadeTicker.changeEvent.remove(fadeFrameListener)
            invokeCallback(false)
        }
        fading = false
    }

    private fun completeFade() {
        fading = false
        fadeTicker.stop()
        fadeTicker.changeEvent.remove(fadeFrameListener)
        invokeCallback(true)
    }

    /**
     * Any running fade is cancelled first, so its callback hears false. An alpha already at the
     * target reports true at once, without ticking.
     */
    private fun fadeTo(alpha: Float) {
        if (fading) {
            cancelFade()
        }
        if (this.alpha == alpha) {
            invokeCallback(true)
            return
        }
        fadeStartTime = nowMillis()
        fadeStartAlpha = this.alpha
        fadeTargetAlpha = alpha
        fading = true

        fadeTicker.changeEvent.add(fadeFrameListener)
        fadeTicker.cancel()
        fadeTicker.start()
    }

    /**
     * The callback is cleared before it runs, so each assigned transition callback fires at most
     * once, even if it starts another transition.
     */
    private fun invokeCallback(isVisible: Boolean) {
        val callback = this.transitionCallback
        this.transitionCallback = null
        callback?.onDone(isVisible)
    }

    /**
     * Setting the same page again does nothing. The finished state is recomputed only when a task
     * exists, since updateFinishedState requires one.
     */
    fun setCurrentPage(newPage:ScreenPage) {
        val oldPage = currentPage
        if (oldPage === newPage) return
        if (oldPage != null) {
            oldPage.getStateSignal().remove(pageStateListener)
            if (oldPage.isAttached) {
                oldPage.detach()
                this.removeChild(oldPage)
            }
        }

        newPage.getStateSignal().add(pageStateListener)
        this.currentPage = newPage
        this.updatePageAttachment()
        if (loadingTask != null) updateFinishedState()
    }

    /**
     * While content is visible, the screen tracks stage size and is sized and laid out at once.
     * Attachment is updated in both directions before listeners are told.
     */
    override fun doContentVisible(isVisible: Boolean) {
        var stage = this.stage
        if (stage != null) {
            if (isVisible) {
                stage.sizeEvents.add(stageResizeListener)
                setSize(stage.width.toFloat(), stage.height.toFloat())
                this.invalidate()
                this.apply()
            } else {
                stage.sizeEvents.remove(stageResizeListener)
            }
        }
        this.updatePageAttachment()
        contentVisibleSignal.dispatch(null)
    }

    override fun doDispose() {
        // Only a page without a parent is disposed here.
        val p = currentPage
        if (p != null && p.parent == null) {
            if (!p.isDisposed) p.dispose()
            currentPage = null
        }
        this.waitPage = null
        loadingTask?.onFinishSignal?.remove(loadTaskListener)
        this.stage?.sizeEvents?.remove(stageResizeListener)
        fadeTicker.stop()
        super.doDispose()
    }


    override fun doLayout() {

        currentPage?.setSize(this.width, this.height)
        background.setSize(this.width, this.height)
    }

    /**
     * A screen added to a stage while its content is visible takes the stage size straight away.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        if (this.isContentVisible) {
            val stage = this.requireStage()
            this.setSize(stage.width.toFloat(), stage.height.toFloat())
        }
    }

    /**
     * Any running fade is cancelled before the new callback is stored, so the previous caller
     * receives false instead of being silently replaced.
     */
    fun show(callback: DoneCallback?) {
        if (fading) {
            cancelFade()
        }
        this.pendingCallback = callback
        transitionCallback = showCallback
        this.isVisible = true
        fadeTo(1f)
    }

    fun hide(callback: DoneCallback?) {
        if (fading) {
            cancelFade()
        }
        this.pendingCallback = callback
        transitionCallback = hideCallback
        val stage = checkNotNull(this.stage)
        // An immediate renderer skips the fade: alpha drops to 0 and hideCallback runs now, hiding
        // the screen.
        if (stage.renderer.isImmediate) {
            alpha = 0f
            this.invokeCallback(true)
        } else {
            this.fadeTo(0f)
        }
    }

    override var alpha: Float
        get() = super.alpha
        set(value) {
            // "Faded" means any alpha other than exactly 1.
            var faded = value != 1f
            if (this.faded != faded) {
                this.faded = faded
                alphaChangedSignal.dispatch(null)
            }
            super.alpha = value
        }

    /**
     * Shows the screen at full alpha without a fade and without calling any callback.
     */
    fun makeVisible() {
        this.isVisible = true
        this.alpha = 1f
    }

    /**
     * Created lazily on first call. locationManager must be set by then, as must the loading task
     * and fonts that WaitPage's constructor reads. This does not make the page current.
     */
    fun getWaitPage(): WaitPage {
        var page = this.waitPage
        if (page == null) {
            page = WaitPage(this, locationManager)
            this.waitPage = page
        }
        return page
    }
    fun getWaitPageIfCreated(): WaitPage? {
        return this.waitPage
    }

    companion object
}
