/*
 * Runs an onboarding overlay that teaches the user to collapse the expanded HUD by dragging it
 * upward and to expand it by tapping the temperature indicator. start() adds a finger sprite, a
 * description label and a hidden close button to the HUD stage, and subscribes to HUD expansion
 * and size signals, inspector clicks, the after-layout signal and the frame ticker. Each tick
 * animates the finger or pulses the inspector folder, depending on swipeMode. hudSizeListener
 * switches between the two modes as the HUD opens or closes, and compares with the starting mode
 * to decide when the tutorial is complete. finish() detaches every listener and sprite and then
 * dispatches finishedSignal.
 */
package app.onboarding

import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import app.timebar.temperature.TemperatureBar
import app.hud.HudView
import platform.Platform
import app.time.FrameTicker
import app.core2.Analytics
import app.core2.CrashReporter
import app.core2.workerThread
import rs.lib.mp.thread.ThreadManager
import app.scale.ScaleProvider
import app.preload.MainWindowBase
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import app.ui3.TaskBuilder
import rs.lib.mp.gl.ui.Button2
import i18n.Strings
import app.moment.view.MomentView
import app.moment.view.ViewSwitcher
import kotlin.math.min

/**
 * Tutorial about hud swipe up and down
 */
class TutorialHudSwipeController (private val window: MainWindowBase){
    private lateinit var hud: HudView
    private lateinit var inspectorFolder: ViewSwitcher
    private lateinit var indicator: TaskBuilder
    private lateinit var inspector: MomentView
    private lateinit var timeBar: TemperatureBar
    /**
     * image with a finger in it
     */
    private lateinit var fingerImage: TextureSprite
    private lateinit var ticker: FrameTicker
    /**
     * Current step: 1 while the HUD is expanded and the finger loops an upward drag, 2 while it is
     * collapsed and the finger points at the temperature indicator, 0 before start().
     */
    private var swipeMode = 0
    /**
     * Mode chosen by start() and never changed afterwards, so the handlers can tell which
     * transition the user began with.
     */
    private var lastMode = 0
    private var fingerScale = 0f
    private lateinit var descriptionLabel: Button2
    /**
     * Time origin of the finger loop; reset when the finger start X moves or the finger's
     * visibility flips, so the loop restarts from its rest phase.
     */
    private var startTime: Long = 0
    private lateinit var closeButton: Button2
    private var fingerStartX = 0f
    private var fingerStartY = 0f
    /**
     * Target Y of the drag, set by layout() to minus twice the finger height, which is above the
     * parent's top edge.
     */
    private var fingerEndY = 0f
    private var started = false
    private var finished = false
    /**
     * Uses the companion values (0 default, 1 swipe-down), which are numbered differently from
     * swipeMode; it must be set before start() to affect the starting mode.
     */
    private var preferredMode = DEFAULT_MODE
    /**
     * on how long the hud will be kept in the expanded state until the "close" button shows
     */
    private var hideDelay: Long = -1L
    /**
     * Dispatched on every finish() call, including one made before start().
     */
    var finishedSignal = EventSignal<Any>()
        private set

    /**
     * Eases only the finger's Y position; the top-bar offset in animateFinger() follows the linear
     * phase.
     */
    private val interpolator: Interpolator = AccelerateInterpolator()

    /**
     * Re-runs layout() after every HUD layout pass, so the overlays follow views that moved or
     * resized.
     */
    private val afterLayoutListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            layout()
        }
    }

    /**
     * Positions the finger for the current mode, then the label and close button; it does nothing
     * once finish() has run.
     */
    private fun layout() {
        if (finished) return
        val ha = window.controller
        val stage = ha.hud
        val pixiStage = ha.pixiStage
        val scale = pixiStage.uiManager.scale
        val isPortrait = pixiStage.width < pixiStage.height
        // The drag starts from the centre of the inspector when the folder is fully shown,
        // otherwise from the time bar if visible, otherwise from the temperature indicator. Each
        // point is mapped to global coordinates and then into the finger's parent space.
        if (swipeMode == 1) {
            val globalPosition = Point3()
            if (inspectorFolder.isFullShown()) {
                globalPosition.x = inspector.x + inspector.width / 2
                globalPosition.y = inspector.y + inspector.height / 2
                inspector.requireParent().localToGlobal(globalPosition, globalPosition)
            } else if (timeBar.isVisible) {
                globalPosition.x = timeBar.x + timeBar.width / 2
                globalPosition.y = timeBar.y + timeBar.height / 2
                timeBar.requireParent().localToGlobal(globalPosition, globalPosition)
            } else {
                globalPosition.x = indicator.x + indicator.width / 2
                globalPosition.y = indicator.y + indicator.height / 2
                indicator.requireParent().localToGlobal(globalPosition, globalPosition)
            }
            fingerImage.requireParent().globalToLocal(globalPosition, globalPosition)
            // Only a horizontal move restarts the loop timing; a Y change just shifts the start
            // point.
            if (fingerStartX != globalPosition.x) {
                fingerStartX = globalPosition.x
                startTime = System.currentTimeMillis()
            }
            fingerStartY = globalPosition.y
            fingerEndY = -DisplayUtil.getHeightOf(fingerImage) * 2
            animateFinger()
        } else if (swipeMode == 2) {
            // Validates first so the indicator's size is current before its bottom centre, plus a
            // 2-pixel scaled gap, is used as the finger position.
            indicator.validate()
            val globalPosition = Point3(
                    indicator.x + indicator.width / 2f,
                    indicator.y + indicator.height + 2 * scale)
            indicator.requireParent().localToGlobal(globalPosition, globalPosition)
            fingerImage.requireParent().globalToLocal(globalPosition, globalPosition)
            fingerImage.x = globalPosition.x
            fingerImage.y = globalPosition.y
        }
        // Applies, caps the text width, invalidates and applies again so the label width used for
        // centring reflects the wrap. For example, stage width 400 at scale 2 gives min(380, 600)
        // = 380.
        descriptionLabel.apply()
        checkNotNull(descriptionLabel.getTextField()).maxWidth = min(pixiStage.width - 10f * scale, 300f * scale)
        descriptionLabel.invalidate()
        descriptionLabel.apply()
        val x = (pixiStage.width / 2 - descriptionLabel.width / 2).toInt()
        // Places the label below the HUD, moved by the top bar's current drag offset; large
        // landscape screens use the bottom of the temperature bar plus 25 scaled units instead.
        var y = (hud.topBar.getDragOffset() + stage.hud.height).toInt()
        if (Platform.isLargeScreen() && !isPortrait) {
            val temperatureIndicator = stage.timeBarController.temperatureBar
            y = (temperatureIndicator.y + temperatureIndicator.height + 25 * scale).toInt()
        }
        y += ((if (swipeMode == 1) 25f else 50f) * scale).toInt()
        descriptionLabel.x = x.toFloat()
        descriptionLabel.y = y.toFloat()
        closeButton.apply()
        // Centres the close button on the label's top-right corner.
        closeButton.x = x + descriptionLabel.width - closeButton.width / 2f
        closeButton.y = y - closeButton.height / 2f
    }

    /**
     * Sets the finger's position and press scale from the time since startTime, and moves the top
     * bar to match.
     */
    private fun animateFinger() {
        val scale = window.controller.pixiStage.uiManager.scale
        val t = System.currentTimeMillis() - startTime
        var xOffset: Float
        var yOffset: Float
        var pressScale = 1.3f

        if (fingerImage.isVisible) {
            // The finger loop repeats every 2000 ms: 0–20% rest at the start point at scale 1.3,
            // 20–40% shrink linearly from 1.3 to 1.0 (a press), 40–100% drag toward fingerEndY
            // with an accelerating curve. For example t = 900 ms gives phase = 0.45 and drag progress
            // (0.05 / 0.6) ≈ 0.083 before easing.
            val phase = Math.abs(t % 2000f / 2000f)
            xOffset = fingerStartX
            if (phase < 0.2) {
                yOffset = fingerStartY
            } else if (phase < 0.4) {
                yOffset = fingerStartY
                pressScale = 1.3f - (phase - 0.2f) * 0.3f / 0.2f
            } else {
                val k = interpolator.getInterpolation((phase - 0.4f) / 0.6f)
                yOffset = fingerStartY + (fingerEndY - fingerStartY) * k
                pressScale = 1f
            }
            fingerImage.x = xOffset
            fingerImage.y = yOffset
            fingerImage.scaleX = fingerScale * pressScale * scale
            fingerImage.scaleY = fingerScale * pressScale * scale
            val hudScale: Float
            if (phase > 0.4 && phase < 1.0f) hudScale = (phase - 0.4f) / 0.6f else hudScale = 1.0f
            // hudScale stays 1 outside the drag phase and rises 0 to 1 inside it, so the offset is
            // 0 at both ends and reaches -37.5 × scale at phase 0.7. This nudges the top bar up
            // and back while the finger drags.
            hud.topBar.setDragOffset((Math.abs(hudScale - 0.5f) - 0.5f) * 75 * scale)
        }
    }

    /**
     * Once the user has moved from mode 1 to mode 2, a tap on the inspector removes the label;
     * later layouts still position the detached label.
     */
    private val inspectorClickListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            if (swipeMode == 2 && lastMode == 1) {
                descriptionLabel.parent?.removeChild(descriptionLabel)
            }
        }
    }

    private val closeClickListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Resets the top bar because the mode 1 animation may have left it mid-offset.
            if (swipeMode == 1) hud.topBar.setDragOffset(0f)
            ThreadManager.getDefault().post { Analytics.sendEvent("tut_hud_swipe_close_click", null) }
            // Ends the tutorial through the disable path on the worker thread, unlike
            // reportCompleted(), which posts the completion task.
            workerThread.post(DisableSwipeDownTutorial)
            finish()
        }
    }

    private val tickListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val dt: Long = ticker.deltaTime;
            // -1 means no countdown; the close button appears only if the countdown runs out while
            // still in mode 1.
            if (hideDelay != -1L) {
                hideDelay -= dt;
                if (hideDelay < 0) {
                    hideDelay = -1L;
                    if (swipeMode == 1) {
                        closeButton.isVisible = true;
                    }
                }
            }
            if (swipeMode == 1) {
                animateFinger()
            } else if (swipeMode == 2) {
                // pulse the inspector folder alpha once a second
                var k: Float = (System.currentTimeMillis().rem(1000)).toFloat() / 1000
                k = Math.abs(k - 0.5f)
                k *= 0.8f
                k *= 2
                k += 0.2f
                inspectorFolder.alpha = k
            }

        }
    }

    private val hudExpansionListener = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            // Clears any pressed look left on the inspector folder when the HUD expansion changes.
            inspectorFolder.skin.isPressed = false
            updateVisibility()
        }
    }
    /**
     * Drives the mode changes. If the tutorial started expanded, the user must collapse and then
     * expand. If it started collapsed, one expand completes it when preferredMode is swipe-down;
     * otherwise the user must expand and then collapse.
     */
    private val hudSizeListener = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            updateVisibility()
            if (swipeMode == 1) {
                if (!hud.isExpanded()) {
                    // was closed
                    if (lastMode == 2) {
                        // hud was already open
                        reportCompleted()
                        return
                    }
                    swipeMode = 2
                    val scale = window.controller.pixiStage.uiManager.scale
                    fingerImage.scaleX = fingerScale * scale
                    fingerImage.scaleY = fingerScale * scale
                    updateDescriptionText()
                }
            } else if (swipeMode == 2) {
                // in swipe down mode
                if (hud.isExpanded()) {
                    ThreadManager.getDefault().post { Analytics.sendEvent("tut_hud_swipe_hud_expanded", null) }
                    if (lastMode == 1 || preferredMode == getSwipeDownMode()) {
                        // user already closed hud, this mode is now complete.
                        reportCompleted()
                        return
                    }
                    swipeMode = 1
                    // Starts the 2000-unit countdown before the close button appears, unless the
                    // button is already showing.
                    if (!closeButton.isVisible) hideDelay = 2000
                    updateVisibility()
                    animateFinger()
                    updateDescriptionText()
                }
            }
            layout()
        }
    }

    /**
     * Mode 1 asks the user to drag the HUD up; every other mode asks them to tap the temperature.
     */
    private fun updateDescriptionText() {
        val text = if (swipeMode == 1) Strings.translate("To hide weather information, drag it upwards") else Strings.translate("Tap the temperature to reveal weather information")
        descriptionLabel.setText(text)
    }

    companion object {
        private var DEFAULT_MODE = 0
        private var SWIPE_DOWN_MODE = 1

        fun getDefaultMode(): Int {
            return DEFAULT_MODE
        }

        fun getSwipeDownMode(): Int {
            return SWIPE_DOWN_MODE
        }
    }

    fun setPreferredMode(value: Int) {
        if (preferredMode == value) return
        preferredMode = value
    }

    /**
     * Hides the finger while the HUD is locked. A change restarts the loop timing, and in mode 2
     * hiding resets the folder alpha to 1.
     */
    private fun updateVisibility() {
        val visible = !hud.isLocked()
        if (fingerImage.isVisible == visible) return
        startTime = System.currentTimeMillis()
        fingerImage.isVisible = visible
        if (swipeMode == 2 && !visible) inspectorFolder.alpha = 1f
    }

    private fun reportCompleted() {
        Analytics.sendEvent("tut_hud_swipe_done", null)
        workerThread.post(CompleteSwipeDownTutorial)
        finish()
    }

    /**
     * finished is set before the detach, so layout() stops. The teardown runs only after start(),
     * and started is cleared so it cannot run twice.
     */
    private fun finish() {
        finished = true
        if (started) {
            started = false
            ticker.onTick.remove(tickListener)
            hud.expansionSignal.remove(hudExpansionListener)
            hud.sizeSignal.remove(hudSizeListener)
            inspectorFolder.alpha = 1f
            inspectorFolder.clicked.remove(inspectorClickListener)
            window.controller.hud.onAfterLayout.remove(afterLayoutListener)
            val contentContainer = fingerImage.requireParent()
            contentContainer.removeChild(fingerImage)
            descriptionLabel.parent?.removeChild(descriptionLabel)
            closeButton.onPress.remove(closeClickListener)
            closeButton.parent?.removeChild(closeButton)
        }
        finishedSignal.dispatch(null)
    }

    /**
     * Guards against dispatching finishedSignal again after the tutorial has already ended.
     */
    fun finishIfRunning() {
        if (finished) return
        finish()
    }

    fun start() {
        // A second call is reported but not blocked; the listeners are then added again.
        if (started) CrashReporter.report(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        started = true
        Analytics.sendEvent("tut_hud_swipe_start", null)
        val ha = window.controller
        val stage = ha.hud
        val uiManager = ha.pixiStage.uiManager
        val scale = uiManager.scale

        finished = false
        hud = stage.hud
        hud.expansionSignal.add(hudExpansionListener)
        hud.sizeSignal.add(hudSizeListener)
        val inspectorFolderController = stage.inspectorFolderController
        indicator = inspectorFolderController.temperatureIndicator
        inspector = inspectorFolderController.inspector
        inspectorFolder = checkNotNull(inspectorFolderController.inspectorView)
        inspectorFolder.clicked.add(inspectorClickListener)
        timeBar = stage.timeBarController.temperatureBar

        fingerScale = ScaleProvider.instance.scale
        val uiAtlas: TextureAtlas = checkNotNull(window.tutorialAtlas)
        fingerImage = uiAtlas.requireImage("finger")
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = fingerScale * scale
        fingerImage.scaleY = fingerScale * scale
        stage.addChild(fingerImage)
        descriptionLabel = Button2()
        descriptionLabel.setAlphaProperty("alpha")
        descriptionLabel.setColorProperty("color")
        descriptionLabel.isEnabled = false
        descriptionLabel.setFontStyle(uiManager.theme.textStyle)
        descriptionLabel.setup()
        stage.addChild(descriptionLabel)
        closeButton = Button2()
        closeButton.name = "close-button"
        closeButton.setup()
        closeButton.minWidth = 50 * scale
        closeButton.minHeight = 50 * scale
        stage.addChild(closeButton)
        closeButton.isVisible = false
        closeButton.onPress.add(closeClickListener)
        // The close-button countdown starts at once only in default mode with the HUD already
        // expanded.
        if (preferredMode == DEFAULT_MODE && hud.isExpanded()) hideDelay = 2000
        stage.onAfterLayout.add(afterLayoutListener)
        swipeMode = 1
        // Starts in mode 2 when the HUD is collapsed or swipe-down is preferred; an expanded HUD
        // with a swipe-down preference is reported but still uses mode 2.
        if (!hud.isExpanded() || preferredMode == SWIPE_DOWN_MODE) {
            if (hud.isExpanded()) CrashReporter.report(IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"))
            swipeMode = 2
        }
        lastMode = swipeMode
        updateDescriptionText()
        startTime = System.currentTimeMillis()
        ticker = stage.landscapeContext.ticker
        ticker.onTick.add(tickListener)
        // Runs after the ticker subscription so the finger's visibility and first placement are
        // set before the first tick is drawn.
        updateVisibility()
        layout()
    }
}
