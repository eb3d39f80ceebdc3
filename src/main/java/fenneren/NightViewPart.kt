/*
 * Switches a landscape between its default view and a night view according to the sun's elevation,
 * cross-fading the night view in or out. preloadViews creates the views and queues their preload
 * tasks. After that task succeeds, and on attach or sun changes, updateView decides which view
 * should show: it starts a night-view preload, switches at once, or starts a fade through
 * setTargetVisibility2. A fade puts a live SnapshotDisplay of the night view in the parts
 * container and hooks fadeListener to the ticker. Each tick moves fadeAlpha toward 0 or 1; at the
 * end the real views are swapped and removeFadeDisplay unhooks the listener.
 */
package fenneren

import app.core2.CrashReporter
import app.core2.logInfo
import app.util2.AngleUtils
import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.SnapshotDisplay
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import sky.SkyLandscapeLayout
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo
import rs.lib.mp.pixi.isDisposed
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setY

class NightViewPart : LandscapePart() {
    /**
     * Assigned only in preloadViews; while null, doAttach and doLandscapeContextChange skip
     * updateView, which would throw without it.
     */
    private var defaultView: LandscapeView? = null
    /**
     * Created in preloadViews when the sun is already low, otherwise lazily by updateView.
     */
    private var nightView: FenneRenView? = null
    /**
     * Non-null while a night-view preload started by updateView is running; further updateView
     * calls return early until nightViewPreloadListener clears it.
     */
    private var nightViewLoadTask: Task2? = null
    /**
     * Alpha change per millisecond of ticker time, recomputed on every updateView.
     */
    private var fadeSpeed = 0f
    /**
     * Non-null exactly while a fade is running: set in setTargetVisibility2, cleared in
     * removeFadeDisplay.
     */
    private var fadingView: LandscapeView? = null
    private var fadeDisplay: SnapshotDisplay? = null
    private var targetVisible = false
    /**
     * Not reset between fades, so a reversed fade continues from the current alpha.
     */
    private var fadeAlpha = 0f
    /**
     * Milliseconds of ticks that only count down before alpha starts to change.
     */
    private var fadeTimeLeft = 0L

    override fun doAttach() {
        super.doAttach()
        if (defaultView == null) return
        updateView()
    }

    private val nightViewPreloadListener =
        EventListener<Event> { e ->
            val task = (e as TaskEvent).task
            // Cleared before the result checks, so a failed or cancelled preload still lets a
            // later updateView request a new one.
            nightViewLoadTask = null
            logInfo("onNightViewPreloadFinish(), isCancelled=${task.isCancelled}, error=${task.error}")
            if (!task.isSuccess) return@EventListener
            if (!isAttached) return@EventListener
            updateView()
        }
    private val fadeListener =
        EventListener<Event> {
            // The delay is consumed first. For example, fadeTimeLeft 1000 with 16 ms ticks waits
            // about 63 ticks; then fadeSpeed 0.01 adds 0.16 per tick, reaching 1 in about 7 ticks.
            val part = landscape.parts
            val fadeDisplay = checkNotNull(fadeDisplay?.getImage())
            val defaultView = checkNotNull(defaultView)
            val nightView = checkNotNull(fadingView)
            val dt = context.ticker.deltaMs
            if (fadeTimeLeft != 0L) {
                fadeTimeLeft -= dt
                if (fadeTimeLeft < 0L) fadeTimeLeft = 0L
                return@EventListener
            }
            var removeFade = false
            if (targetVisible) {
                fadeAlpha += dt * fadeSpeed
                if (fadeAlpha > 1) {
                    fadeAlpha = 1.0f
                    // Fade-in finished: the real night view object replaces the snapshot, and the
                    // default view is removed.
                    part.container.addChild(checkNotNull(nightView.dob))
                    part.remove(defaultView)
                    setVisibleView(nightView)
                    removeFade = true
                }
            } else {
                fadeAlpha -= dt * fadeSpeed
                if (fadeAlpha < 0) {
                    fadeAlpha = 0.0f
                    // Fade-out finished: only the night view is removed, since the default view
                    // stayed underneath during the fade.
                    part.remove(nightView)
                    setVisibleView(defaultView)
                    removeFade = true
                }
            }
            fadeDisplay.alpha = fadeAlpha
            if (removeFade) {
                // This also unhooks fadeListener, so no further ticks arrive.
                removeFadeDisplay()
            }
        }

    override fun doDispose() {
        // A running fade still holds the snapshot and the night view in the parts container, so
        // these are taken out before disposal.
        if (fadingView != null) removeNightView()
        nightView?.let {
            if (!it.isDisposed) it.dispose()
            nightView = null
        }
        nightViewLoadTask?.let {
            it.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let {
            if (!it.isDisposed) it.dispose()
            defaultView = null
        }
    }

    override fun doInit() {
        // Shows the sky layout until preloadViews sets a real view.
        setVisibleView(SkyLandscapeLayout(landscape))
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (defaultView == null) return
        if (delta.all || delta.sunChanged) {
            updateView()
        }
    }

    /**
     * Preloads the default view and, while the sun is low, the night view.
     * The created composite task is added to [landscapePreloadTask].
     */
    fun preloadViews(landscapePreloadTask: CompositeTask){
        // ViewsPreloadListener calls updateView once this composite task succeeds.
        val viewsPreloadTask = CompositeTask()
        viewsPreloadTask.name = "viewsPreloadTask"
        viewsPreloadTask.onFinishSignal.listen(ViewsPreloadListener(viewsPreloadTask, this))
        val info = checkNotNull(landscape.getInfo())
        check(info.hasManifest)
        val defaultViewInfo = info.defaultView
        if (!defaultViewInfo.hasManifest) {
            // Records the view count for the crash report, then throws.
            CrashReporter.setInt("viewCount", info.views.size)
            error("Manifest missing")
        }
        val defaultView = FenneRenView(landscape, defaultViewInfo)
        defaultView.name = "view.default"
        defaultView.init()
        val defaultViewTask = defaultView.requestCompositePreloadTask()
        if (defaultViewTask != null) viewsPreloadTask.add(defaultViewTask)
        this.defaultView = defaultView
        // If the sun is already low at preload, the night view is shown directly, without a fade.
        val nightViewInfo: LandscapeViewInfo? = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            val nightView = FenneRenView(landscape, nightViewInfo)
            this.nightView = nightView
            nightView.name = "view." + nightViewInfo.id
            nightView.init()
            val nightViewTask = nightView.requestCompositePreloadTask()
            if (nightViewTask != null) viewsPreloadTask.add(nightViewTask)
            setVisibleView(nightView)
        } else {
            setVisibleView(defaultView)
        }
        landscapePreloadTask.add(viewsPreloadTask)
    }

    private fun removeNightView() {
        removeFadeDisplay()
        val nightView = nightView ?: throw NullPointerException("nightView is null")
        val part = landscape.parts
        part.remove(nightView)
    }

    /**
     * Detect night view switching
     */
    private fun findNightViewInfo(): LandscapeViewInfo? {
        val context = context
        val sunSkyState = context.astroModel.sunMoonState
        val sunAltitude = sunSkyState.sunPosition.elevation
        // The 1.5 threshold matches the lower bound of the fade-speed mapping in updateView.
        return if (sunAltitude < 1.5) {
            val info = checkNotNull(landscape.getInfo())
            info.findViewById(LandscapeViewInfo.ID_NIGHT)
        } else {
            null
        }
    }

    private fun removeFadeDisplay() {
        // Works when no fade is running: it just nulls the state and unhooks a listener that may
        // not be registered.
        val fadeDisplay = fadeDisplay
        if (fadeDisplay != null) {
            val p = fadeDisplay.parent
            if (!fadeDisplay.isDisposed()) {
                fadeDisplay.destroy()
                p?.removeChild(fadeDisplay)
                p?.removeChild(fadeDisplay.getImage())
            }
        }
        this.fadeDisplay = null
        fadingView = null
        val context = context
        context.ticker.onTick.remove(fadeListener)
    }

    private fun setVisibleView(view: LandscapeView) {
        landscape.setView(view)
    }

    /**
     * Starts a fade, or redirects one already running. It returns early if the running fade
     * already has this direction. With no fade running, it also returns if the night view's
     * attachment already matches the target.
     */
    private fun setTargetVisibility2(fadingView: LandscapeView, fadeTime: Long, value: Boolean) {
        val fadingView1 = this.fadingView
        // A fade in the opposite direction falls through and only changes targetVisible and
        // fadeTimeLeft, reversing from the current fadeAlpha.
        if (fadingView1 != null && targetVisible == value) return
        if (fadingView1 == null) {
            val nightView = nightView
            if (value == (nightView?.parent != null)) {
                // the night view is already in the target state
                return
            }
        }
        val fadingViewParent = fadingView.parent
        // Only reported; execution continues.
        if (fadingViewParent == null && fadingView.isAttached) {
            CrashReporter.setBoolean("fadingView.isDisposed", fadingView.isDisposed)
            CrashReporter.recordException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        check(defaultView != fadingView) { "Default view fade is not supported" }
        val stage = landscape.requireStage()
        val renderer = stage.renderer
        // switch views at once, without fading
        if (renderer.isDrawNeeded) {
            if (value) {
                setVisibleView(fadingView)
            } else {
                setVisibleView(defaultView)
            }
            renderer.requestRedraw()
            return
        }
        // Set for both new and redirected fades.
        fadeTimeLeft = fadeTime
        targetVisible = value
        if (this.fadingView == null) {
            this.fadingView = fadingView
            val part = landscape.parts
            // The default view must lie under the fade. If it is missing, the fading view is taken
            // out first, so the default view is added before it.
            if (defaultView.parent == null) {
                if (fadingView.parent != null) {
                    logInfo("before removing fadingView")
                    part.remove(fadingView)
                }
                part.add(defaultView)
            }
            // A view that is attached but has no parent is recorded and the method returns before
            // any snapshot is created.
            if (fadingView.parent == null) {
                if (fadingView.isAttached) {
                    CrashReporter.setBoolean("fadingView.isDisposed", fadingView.isDisposed)
                    CrashReporter.recordException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    return
                }
                part.add(fadingView)
            }
            check(fadingView.isAttached) {
                CrashReporter.setBoolean("fadingView.hasParent", fadingView.parent != null)
                CrashReporter.setString("fadingView.name", fadingView.name)
                CrashReporter.setBoolean("fadingView.isPreloaded", fadingView.isPreloaded)
                "fadingView is detached"
            }
            // A live snapshot of the fading view's display object is what fadeListener actually
            // fades.
            val fadeDisplay = SnapshotDisplay()
            fadeDisplay.name = "fadeDisplay, fadingView.name=" + (fadingView.name)
            fadeDisplay.setLive(true)
            part.container.addChild(fadeDisplay)
            check(fadingView.isAttached) { "fadingView is detached" }
            val dob: DisplayObject = fadingView.dob
                ?: throw IllegalStateException("fadingView.getDob() is null")


            fadeDisplay.setSource(dob)
            val globalPoint = Point3()
            // localToGlobal gives the global position of dob's origin; for example, a global y of
            // 120 places the image at -120.
            dob.localToGlobal(globalPoint, globalPoint)
            fadeDisplay.getImage().setY(-globalPoint.y)
            part.container.addChild(fadeDisplay.getImage())
            // Starts at the current fadeAlpha instead of 0.
            fadeDisplay.getImage().setAlpha(fadeAlpha)
            this.fadeDisplay = fadeDisplay
            val context = context
            // Registering the listener starts the per-tick fade.
            context.ticker.onTick.add(fadeListener)
        } else check(fadingView1 == fadingView) { "fadingView is not null" }
    }

    private fun updateView() {
        if (!isAttached) return
        val defaultView = defaultView ?: throw NullPointerException("defaultView is null")
        val context = context
        val sunState = context.astroModel.sunMoonState
        val sunAltitude = sunState.sunPosition.elevation
        // Above elevation 10, speed 0.1 per ms makes a 16 ms tick add 1.6, so the fade ends on its
        // first tick after the delay.
        fadeSpeed = AngleUtils.mapRange(sunAltitude.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        if (sunAltitude > 10) {
            fadeSpeed = 0.1f
        }
        val nightViewInfo: LandscapeViewInfo? = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            val nightView: FenneRenView = nightView ?: FenneRenView(landscape, nightViewInfo).apply {
                init()
                name = "view.night"
                this@NightViewPart.nightView = this
            }
            // A preload is in flight; its listener calls updateView again when it finishes.
            if (nightViewLoadTask != null) return
            // A non-null task means loading comes first. The default view shows meanwhile, and the
            // fade is decided on the next updateView.
            nightViewLoadTask = nightView.requestCompositePreloadTask()
            logInfo("nightViewLoadTask=" + nightViewLoadTask)
            nightViewLoadTask?.let { task ->
                task.onFinishSignal.listen(nightViewPreloadListener)
                if (!task.isStarted) task.start()
                setVisibleView(defaultView)
            } ?: run {
                // With no task and the night view not preloaded, nothing changes.
                if (!nightView.isPreloaded) return
                var fadeTime = 1000L
                val manifest = nightViewInfo.manifest
                // A nonzero entranceMode removes the one-second delay before the fade-in.
                if (manifest.entranceMode != 0) {
                    fadeTime = 0L
                }
                setTargetVisibility2(nightView, fadeTime, true)
            }
        } else {
            // The night view fades out with no delay; if it was never created, the default view is
            // set directly.
            nightView?.let { setTargetVisibility2(it, 0L, false) } ?: run { setVisibleView(defaultView) }
        }
    }

    /**
     * Calls updateView after preloadViews' composite task succeeds, unless the part has been
     * disposed by then.
     */
    private class ViewsPreloadListener(private val task: CompositeTask, private val part: NightViewPart) : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (!task.isSuccess) return
            if (part.isDisposed) return
            part.updateView()
        }
    }

    companion object
}
