/*
 * Drives the moment inspector between its folded and fully shown states and keeps the surrounding
 * HUD in step. Nothing is subscribed until the inspector view reaches the stage. That handler
 * syncs the view with the saved options, attaches the remaining event listeners apart from the
 * ticker's, and sends two analytics events. A transition is prepared by prepareAnimation, then
 * moved either by the ticker, which advances a 0 to 1 position over time, or by callers through
 * setPosition. Finishing snaps the view to the nearer end and, for a click-started toggle, saves
 * the result on the worker thread.
 */
package app.hud

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayUtil
import app.core2.Analytics
import app.core2.AppRuntime
import app.core2.getWorkerThread
import app.time.DelayTimer
import app.animation.PairAnimation
import app.moment.view.MomentView
import app.moment.view.ViewSwitcher
import app.ui3.TemperatureIndicator
import app.util2.TextUtils2
import app.time.DateTimeUtil
import platform.Platform
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.UiOptions
import kotlin.math.max
import kotlin.math.min

/**
 * Displays moment inspector.
 */
class InspectorController(private val screen: LandscapeHudView, val inspector: MomentView, temperatureIndicator: TemperatureIndicator) {
    /**
     * True from prepareAnimation until finishAnimation. While set, position belongs to the running
     * transition.
     */
    private var active = false
    /**
     * Direction chosen when the transition was prepared. A click during a running animation
     * reverses relative to it.
     */
    private var openByUser = false
    /**
     * Transition progress, where 0 is folded and 1 is fully shown. finishAnimation rounds it, with
     * exactly 0.5 counting as folded.
     */
    private var position = 0f
    /**
     * Set only by the click handler, so only click-started transitions are written back to the
     * options when they finish.
     */
    private var pendingToggle = false
    private var leftTween: PairAnimation? = null
    private var topTween: PairAnimation? = null
    private var bottomTween: PairAnimation? = null
    private var animating = false
    private var animationPosition = 0f
    /**
     * Progress per millisecond, with the sign giving the direction. At 0.004 a full sweep takes
     * 250 ms.
     */
    private var animationSpeed = 0.004f
    private var ticker: DelayTimer = DelayTimer(1)
    /**
     * Reset when the ticker starts, so the first tick measures from the start rather than from an
     * earlier animation.
     */
    private var lastFrameTime: Long = 0

    /**
     * Guards the stage-added handler, which must run once because it makes the subscriptions.
     */
    private var addedToStage = false
    val temperatureIndicator: TemperatureIndicator = temperatureIndicator
    val inspectorView = ViewSwitcher(inspector, temperatureIndicator)
    private val moment: MomentModel

    init {
        // The moment model is read once, and dispose unsubscribes from this same instance.
        moment = screen.window.glModel.momentModel
    }

    /**
     * This handler references listeners declared further down, which works because it runs only
     * after construction, when the view reaches the stage. The forced visibility update snaps the
     * view and position to the saved options before any listener can react.
     */
    private val addedListener = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            if (addedToStage) {
                throw IllegalStateException("Added twice")
            }
            addedToStage = true
            inspectorView.setLimit(screen.hudReadConflict)
            updateInspectorVisibility(true)
            inspectorView.clicked.add(inspectorOpenListener)
            YoModel.options.onChange.add(optionsChangeListener)
            screen.requireStage().sizeEvents.add(stageResizeListener)
            moment.onChange.add(forecastChangeListener)
            inspector.visibilityChanged.add(pageChangeListener)
            inspectorView.onMotion.add(foldDragListener)
            screen.timeBarController.getView().onMotion.add(foldDragListener)
            inspector.layoutState.onChange.add(temperatureChangeListener)
            updateForecast()
            var m = HashMap<String, String>()
            m.put("open", TextUtils2.boolToString(inspectorView.isFullShown()))
            Analytics.sendEvent("inspector_open", m)
            m = HashMap()
            m.put("swiped", TextUtils2.boolToString(UiOptions.Hud.inspector.isPageChanged))
            Analytics.sendEvent("inspector_swiped", m)
        }
    }

    /**
     * Must follow addedListener's declaration, because property initializers and init blocks run
     * in source order and the listener would not yet be assigned.
     */
    init {
        inspectorView.onAddedToStage.add(addedListener)
    }

    /**
     * Option changes are applied later through the screen's thread controller and without forcing,
     * so off phones they only trigger a relayout.
     */
    private val optionsChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            screen.threadController.invokeLater {
                updateInspectorVisibility(false)
            }
        }
    }

    private val forecastChangeListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            updateForecast()
        }
    }


    /**
     * A resize can enter or leave fullscreen, which on phones decides whether the inspector may be
     * shown.
     */
    private val stageResizeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateInspectorVisibility(false)
        }
    }

    private val temperatureChangeListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            inspectorView.releasePress()
        }
    }

    /**
     * Clicks are ignored while a transition is prepared but not animating, and with the HUD hidden
     * a click only shows the HUD. Otherwise a click toggles from the shown state, or reverses a
     * running animation, and marks the result to be saved.
     */
    private val inspectorOpenListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            if (isActive() && !isAnimating()) return
            if (!UiOptions.hud.isVisible) {
                screen.hud.showHud()
                return
            }
            var open = !inspectorView.isFullShown()
            if (isActive()) {
                open = !openByUser
            }
            pendingToggle = true
            startAnimation(open)
        }
    }

    private val pageChangeListener = PageChangedListener()

    /**
     * NaN means no press has been seen, so moves without a prior press are ignored.
     */
    private var dragY = Float.NaN
    /**
     * True once the drag has passed the threshold and the screen's folder animation has started.
     */
    private var folding = false

    /**
     * A drag upwards on the unfolded inspector, or on the time bar or the folded temperature where
     * the swipe tutorial shows it, hides the weather ("To hide weather information, drag it
     * upwards"): past 10 dp the screen's folder animation starts, the fold follows the
     * finger (a drag of the dragged view's height folds it all), and the release settles it; released
     * past half its height, the HUD is hidden.
     */
    private val foldDragListener = EventListener<DisplayEvent> { e ->
        val dy = dragY - e.y
        // The dragged view's height: the inspector's, the time bar's or the folded temperature's
        val h = DisplayUtil.getHeightOf(checkNotNull(e.currentTarget))
        // With y growing downward, dy is positive for an upward drag. For example, with h = 200 a
        // dy of 50 gives HUD alpha 0.75, and a release at dy 120 exceeds 100 and hides the HUD.
        if (e.isPress()) {
            dragY = e.y
        } else if (e.isMove() && !dragY.isNaN()) {
            if (!folding && dy > 10 * inspectorView.requireStage().uiManager.dpiScale) {
                folding = true
                inspectorView.dragged()
                screen.startFolderAnimation(1f, false)
            }
            if (folding) screen.updateAlpha(1f - max(0f, dy) / h)
        } else if (e.isRelease()) {
            dragY = Float.NaN
            if (folding) {
                folding = false
                screen.finishFolderAnimation()
                screen.updateAlpha(1f)
                // Past half the view's height the drag hides the weather; the fold went with
                // the HUD's alpha (LandscapeHudView.updateAlpha) and is not stored as the inspector's.
                if (dy > h / 2) screen.hud.hideHud()
            }
        }
    }

    /**
     * Each tick adds speed times elapsed milliseconds and clamps at the target end, so 16 ms at
     * 0.004 adds 0.064. Reaching the end applies the last position and then finishes in the same
     * tick.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val t = AppRuntime.currentTimeMs()
            val dt = t - lastFrameTime
            lastFrameTime = t
            animationPosition += animationSpeed * dt
            var finished = false
            if (animationSpeed > 0) {
                if (animationPosition > 1) {
                    animationPosition = 1f
                    finished = true
                }
            } else {
                if (animationPosition < 0) {
                    animationPosition = 0f
                    finished = true
                }
            }
            setPosition(animationPosition)
            if (finished) {
                stopAndFinish()
            }
        }
    }

    private fun applyPendingToggle() {
        if (pendingToggle) {
            pendingToggle = false
            // The target is read from position before posting, so the worker gets the value at
            // finish time. Exactly 0.5 saves the inspector as hidden.
            val b = position > 0.5
            // Options are written on the model's (worker) thread; this runs on the GL thread.
            getWorkerThread().post {
                UiOptions.Hud.inspector.isVisible = b
            }
        }
    }


    /**
     * Starts a transition. On phones only, it also sets up tweens that slide the forecast bar off
     * to the left and move the info flow below the opened inspector; the folded temperature is the
     * switcher's own, placed by the switcher.
     */
    private fun prepareAnimation(requestOpenByUser: Boolean) {
        active = true
        openByUser = requestOpenByUser
        // Tweens from an earlier transition are dropped, so off phones setPosition moves only the
        // inspector.
        leftTween = null
        topTween = null
        bottomTween = null
        inspectorView.transitionTo(requestOpenByUser)
        val f = inspectorView.requireStage().uiManager.dpiScale
        if (Platform.isPhone()) {
            val forecastRect = screen.forecastPanelController.view
            val forecastLeft = PairAnimation(forecastRect.xWrapper, forecastRect.yWrapper)
            forecastLeft.setCurrent(forecastRect.x, forecastRect.y)
            // The target puts the forecast's right edge 30 dp past the screen's left edge.
            forecastLeft.setTarget(-forecastRect.width - 30*f, forecastRect.y)
            leftTween = forecastLeft

            val temperatureLeftRect = screen.infoFlowController.infoFlowContainer
            val temperatureBottom = PairAnimation(temperatureLeftRect.xWrapper, temperatureLeftRect.yWrapper)
            // The info flow moves from just below the mini view to just below the full view, and
            // its x stays put.
            temperatureBottom.setCurrent(temperatureLeftRect.x, inspectorView.y + inspectorView.miniView.height + (screen.offsetX))
            temperatureBottom.setTarget(temperatureLeftRect.x, inspectorView.y + inspectorView.fullView.height + (screen.offsetX))
            bottomTween = temperatureBottom
        }
    }

    /**
     * Prepares the open/close transition, or stops a running animation.
     */
    fun requestOpen(request: Boolean) {
        // When a transition is prepared but not animating, the call does nothing.
        if (!active) {
            prepareAnimation(request)
        } else if (animating) {
            stopTicker()
        }
    }

    fun startAnimation(opening: Boolean) {
        // The direction is set before the early return, so calling this during an animation
        // reverses it from its current position.
        animationSpeed = Math.abs(animationSpeed) * if (opening) 1 else -1
        if (animating) return
        animating = true

        // A fresh transition starts from the end opposite its target. One already prepared, for
        // example by requestOpen, continues from the current position.
        animationPosition = if (!active) {
            prepareAnimation(opening)
            if (opening) 0f else 1f
        } else {
            position
        }

        // The tick listener is attached only while animating, and stopTicker removes it.
        ticker.changeEvent.add(tickListener)
        lastFrameTime = AppRuntime.currentTimeMs()
        ticker.start()
    }

    private fun stopTicker() {
        // Does nothing when no animation runs, so it can be called more than once.
        if (!animating) return
        ticker.stop()
        ticker.changeEvent.remove(tickListener)
        animating = false
    }

    private fun updateInspectorVisibility(force: Boolean) {
        // The wanted state needs the HUD and the inspector option both visible, and on phones also
        // fullscreen. Forced calls and phones switch the view, and forced calls also snap position
        // to 0 or 1. Off phones a non-forced call only relayouts the screen.
        val hudVisible = UiOptions.hud.isVisible
        val inspectorVisible = UiOptions.Hud.inspector.isVisible
        val isFullscreen = screen.requireStage().isFullscreen()
        var showInspector = hudVisible && inspectorVisible
        if (Platform.isPhone()) {
            showInspector = showInspector && isFullscreen
        }
        if (inspectorView.isFullShown() == showInspector) return
        if (force || Platform.isPhone()) {
            inspectorView.setFullShown(showInspector)
            if (force) {
                setPosition(if (showInspector) 1f else 0f)
            }
        }
        screen.invalidate()
        screen.apply()
    }

    private fun updateForecast() {
        // With no content root there is nothing to update. The date is shown and highlighted in
        // layout mode 2, or when the long-term range exists and compareDates ranks the moment's
        // local time at or after the range's local end.
        val digital = inspector.contentRoot ?: return
        val range = moment.location.weather.forecast.longTermGmtRange
        var hasValidRange = false
        if (range != null) {
            val localRangeEnd = DateTimeUtil.toLocal(range.end,  moment.moment.timeZone)
            hasValidRange = DateTimeUtil.compareDates(moment.moment.getLocalTime(),  localRangeEnd, true) >= 0
        }
        val enabled = screen.layoutMode == 2 || hasValidRange
        digital.setDateVisible(enabled)
        digital.setHighlighted(enabled)
        digital.setActive(screen.layoutMode == 0)
    }

    private fun finishAnimation() {
        // Clears active before the view is snapped, so a later request prepares a new transition.
        active = false
        val position = position > 0.5

        inspectorView.setFullShown(position)
        inspectorView.resetViews()
    }

    private fun stopAndFinish() {
        // The ticker stops before the snap, so no further tick can move position after it.
        stopTicker()
        finishAnimation()
        applyPendingToggle()
    }

    fun setPosition(value: Float) {
        position = value
        inspectorView.setTransitionProgress(value)
        // Tweens lag the inspector: r = clamp((value - 0.2) * 2, 0, 1), so they start at 0.2 and
        // end at 0.7. For example, a value of 0.45 gives r = 0.5.
        val r = min(1.0, max(0.0, (value - 0.2) * 2)).toFloat()
        val forecastTween = leftTween
        if (forecastTween != null) {
            forecastTween.update(r)
        }
        val blueTween = topTween
        if (blueTween != null) {
            blueTween.update(r)
        }
        val greenTween = bottomTween
        if (greenTween != null) {
            greenTween.update(r)
        }
    }

    fun isActive(): Boolean {
        return active
    }

    fun isAnimating(): Boolean {
        return animating
    }

    val currentPosition: Float
        get() = position

    fun finishTransition() {
        // For transitions driven through setPosition. Unlike stopAndFinish, it does not stop a
        // running ticker.
        finishAnimation()
        applyPendingToggle()
    }


    fun dispose() {
        // Undoes the subscriptions made when the view reached the stage, then disposes the
        // switcher.
        if (animating) {
            stopTicker()
        }
        moment.onChange.remove(forecastChangeListener)
        YoModel.options.onChange.remove(optionsChangeListener)
        screen.requireStage().sizeEvents.remove(stageResizeListener)
        inspectorView.clicked.remove(inspectorOpenListener)
        if (inspector.layoutState != null) {
            inspector.layoutState.onChange.remove(temperatureChangeListener)
        }
        inspector.visibilityChanged.remove(pageChangeListener)
        inspectorView.onMotion.remove(foldDragListener)
        screen.timeBarController.getView().onMotion.remove(foldDragListener)
        inspectorView.dispose()
    }

    /**
     * Records on the worker thread that the user changed the inspector's page. The stage-added
     * handler reports this flag as inspector_swiped.
     */
    class PageChangedListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            getWorkerThread().post {
                UiOptions.Hud.inspector.isPageChanged = true
            }
        }
    }
    /**
     * Public entry to the same update that the moment model's changes trigger.
     */
    fun forceForecastUpdate() {
        updateForecast()
    }
}
