/*
 * Runs the tap-the-temperature tutorial on the landscape HUD. start() picks up the inspector
 * folder's temperature indicator and view, and starts a timer that pulses the folder's alpha. It
 * then adds a finger sprite to the stage and a text label to the HUD. Moment, layout, stage-size,
 * indicator and overlay signals feed updateVisibility() and positionFinger(), which keep the
 * finger on the indicator only while showing it makes sense. A click on the folder marks the
 * tutorial done; that path and stop() both go through cleanup(), which detaches everything and
 * fires finishedEvent.
 */
package app.scale

import app.window.AppWindow
import app.core2.Analytics
import app.core2.CrashReporter
import app.core2.nowMillis
import app.core2.workerThread
import app.hud.LandscapeHudView
import i18n.Strings
import app.moment.view.ViewSwitcher
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Point3
import rs.lib.mp.time.Moment
import app.time.DelayTimer
import rs.lib.mp.gl.ui.Button2
import app.gl.GlView
import app.ui3.TaskBuilder
import yo.lib.mp.model.options.GeneralOptions

class TutorialInspectorTouchController(private val win: AppWindow) {
    private lateinit var fingerImage: TextureSprite
    private lateinit var descriptionLabel: Button2
    private var scale: Float = 0.0f
    private lateinit var inspectorFolder: ViewSwitcher
    private lateinit var indicator: TaskBuilder
    private lateinit var timer: DelayTimer
    /**
     * Only used to report a repeated start(); a second call still proceeds after the report.
     */
    private var started: Boolean = false
    val finishedEvent: EventSignal<Event> = EventSignal()

    private val momentListener = rs.lib.mp.event.EventListener<Event> { updateVisibility() }

    private val layoutListener = rs.lib.mp.event.EventListener<Event> { positionFinger() }

    private val indicatorLayoutListener = rs.lib.mp.event.EventListener<Event> { positionFinger() }

    private val indicatorVisibleListener = EventListener<Any?> { this@TutorialInspectorTouchController.updateVisibility() }

    private val folderListener = EventListener<Any> { this@TutorialInspectorTouchController.finishTutorial() }

    private val stageListener = EventListener<Any?> { this@TutorialInspectorTouchController.positionFinger() }

    private val visibilityListener = EventListener<Event?> { this@TutorialInspectorTouchController.updateVisibility() }

    // Pulses the folder alpha between 0.2 and 1.0 once per second.
    private val timerListener = rs.lib.mp.event.EventListener<Event> { event ->
        val timerAlpha = kotlin.math.abs((nowMillis() % 1000L).toFloat() / 1000f - 0.5f) * 0.8f * 2f + 0.2f
        // Worked values: at 0 ms into a second, abs(0 - 0.5) * 1.6 + 0.2 gives 1.0. At 250 ms it
        // gives 0.6, at 500 ms it gives 0.2, and the value climbs back toward 1.0. This reads
        // inspectorFolder, so start() assigns it before starting the timer.
        inspectorFolder.alpha = timerAlpha
    }

    private fun positionFinger() {
        // Skips while the finger is hidden or the indicator is detached, because the conversion
        // below needs both parents.
        if (!fingerImage.isVisible) {
            return
        }
        if (this.indicator.parent == null) {
            return
        }
        val glView: GlView = this.win.glView
        val stage: PixiStage = glView.pixiStage
        val hud: LandscapeHudView = glView.hud
        val dpiScale: Float = stage.sceneTracker.dpiScale
        indicator.validate()
        val indicatorX: Float = indicator.x
        val indicatorY: Float = indicator.y
        // The anchor sits 2 dp below the indicator's bottom edge. It is at the indicator's left
        // edge, or its right edge for right-to-left text, in the indicator parent's coordinates.
        val point: Point3 = Point3(
            if (Strings.isRtl) indicator.x + indicator.width else indicatorX,
            indicatorY + indicator.height + dpiScale * 2.0f
        )
        // Converted to global space and then into the finger parent's space, so the sprite lands
        // on the indicator whatever containers lie between them.
        indicator.requireParent().localToGlobal(point, point)
        fingerImage.requireParent().globalToLocal(point, point)
        this.fingerImage.x = point.x
        this.fingerImage.y = point.y
        // ±π/4, mirrored for right-to-left text.
        this.fingerImage.rotation = if (Strings.isRtl) -0.7853982f else 0.7853982f
        this.descriptionLabel.apply()
        // Width is capped at the smaller of stage width minus 10 dp and 300 dp. invalidate() and
        // the second apply() re-measure the label before its width is read below.
        descriptionLabel.textField.maxWidth = Math.min(stage.width - 10f * dpiScale, 300f * dpiScale)
        descriptionLabel.invalidate()
        descriptionLabel.apply()
        // Centred horizontally and placed below the header. With dpiScale 2 and a 100 px header, y
        // = (100 + 50) + 100 = 250.
        val labelX = (stage.width / 2f - descriptionLabel.width / 2).toInt()
        val labelY: Int = (hud.header.height + 25 * dpiScale).toInt() + (50 * dpiScale).toInt()
        descriptionLabel.x = labelX.toFloat()
        descriptionLabel.y = labelY.toFloat()
    }

    private fun showFinger() {
        val glView: GlView = this.win.glView
        val hud: LandscapeHudView = glView.hud
        val stage: PixiStage = glView.pixiStage
        val sceneTracker = stage.sceneTracker
        val dpiScale: Float = sceneTracker.dpiScale
        this.scale = ScaleProvider.instance.scale
        val displayObject =
            checkNotNull(this.win.stage).requireImage("finger")
        this.fingerImage = displayObject
        displayObject.pivotX = 72.0f
        this.fingerImage.pivotY = 0.0f
        this.fingerImage.scaleX = dpiScale * this.scale
        this.fingerImage.scaleY = this.scale * dpiScale
        stage.addChild(this.fingerImage)
        val label: Button2 = Button2()
        label.setAlphaProperty("alpha")
        label.setColorProperty("color")
        label.setEnabled(false)
        label.setFontStyle(sceneTracker.theme.textStyle)
        label.setSkin(hud.buttonSkin())
        this.descriptionLabel = label
        hud.addChild(label)
        val description: String = Strings.translate("Tap the temperature to reveal weather information")
        this.descriptionLabel.setText(description)
        stage.sizeEvents.addListener(this.stageListener)
        // Placed once here; after that, the stage-size, HUD-layout and indicator-layout signals
        // reposition it.
        this.positionFinger()
        hud.onAfterLayout.addListener(layoutListener)
        this.indicator.onLayoutChange.addListener(this.indicatorLayoutListener)
        this.indicator.onShownChange.addListener(this.indicatorVisibleListener)
        glView.hud.overlay.onVisibilityChange.addListener(this.visibilityListener)
        this.updateVisibility()
    }

    private fun updateVisibility() {
        val moment: Moment = this.win.glModel.momentModel.moment
        val glView: GlView = this.win.glView
        val hud: LandscapeHudView = glView.hud
        val layoutRoot: LayoutBox = glView.hud.overlay
        val inspectorView: ViewSwitcher = hud.inspectorFolderController.inspectorView
        // Shown only when the indicator is shown, the inspector is not fully open, the moment is
        // live and the HUD overlay is hidden.
        val isIndicatorVisible: Boolean =
            this.indicator.isShown && !inspectorView.isFullShown() && moment.isLive && !layoutRoot.isVisible
        // Acts only on a change, so the timer and the alpha reset are toggled once per transition.
        if (this.fingerImage.isVisible == isIndicatorVisible) {
            return
        }
        this.fingerImage.isVisible = isIndicatorVisible
        this.descriptionLabel.isVisible = isIndicatorVisible
        this.positionFinger()
        this.timer.setRunning(isIndicatorVisible)
        // Once the timer stops, the folder would keep its last pulse alpha, so it is reset to
        // fully opaque.
        if (!isIndicatorVisible) {
            inspectorFolder.alpha = 1.0f
        }
    }

    private fun finishTutorial() {
        // Reached only from a click on the inspector folder; the completion flag is written on the
        // worker thread.
        Analytics.sendEvent("tut_inspector_touch_done", null)
        workerThread.post { GeneralOptions.isTutorialInspectorComplete = true }
        this.cleanup()
    }

    /**
     * Shared by finishTutorial() and stop(). It removes every subscription made in start() and
     * showFinger() and restores the folder alpha before finishedEvent fires with null.
     */
    private fun cleanup() {
        this.timer.stop()
        this.timer.changeEvent.removeListener(this.timerListener)
        this.inspectorFolder.alpha = 1.0f
        val moment: Moment = this.win.glModel.momentModel.moment
        val glView: GlView = this.win.glView
        val stage: PixiStage = glView.pixiStage
        this.inspectorFolder.clicked.removeListener(this.folderListener)
        moment.changeEvent.removeListener(this.momentListener)
        val layoutRoot: LayoutBox = glView.hud
        layoutRoot.onAfterLayout.removeListener(this.layoutListener)
        this.indicator.onLayoutChange.removeListener(this.indicatorLayoutListener)
        this.indicator.onShownChange.removeListener(this.indicatorVisibleListener)
        stage.sizeEvents.removeListener(this.stageListener)
        glView.hud.overlay.onVisibilityChange.removeListener(this.visibilityListener)
        if (this.fingerImage.parent != null) {
            stage.removeChild(this.fingerImage)
        }
        if (this.descriptionLabel.parent != null) {
            this.descriptionLabel.requireParent()
                .removeChild(descriptionLabel)
        }
        this.finishedEvent.dispatch(null)
    }

    fun start() {
        if (started) {
            CrashReporter.report(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        this.started = true
        Analytics.sendEvent("tut_inspector_touch_start", null)
        val hud: LandscapeHudView = this.win.glView.hud
        this.indicator = hud.inspectorFolderController.temperatureIndicator
        this.win.glModel.momentModel.moment.changeEvent.addListener(this.momentListener)
        val inspectorView: ViewSwitcher = hud.inspectorFolderController.inspectorView
        this.inspectorFolder = inspectorView
        inspectorView.clicked.addListener(this.folderListener)
        // The timer must exist before showFinger(), because updateVisibility() starts and stops
        // it.
        this.timer = DelayTimer(16L)
        this.timer.changeEvent.addListener(this.timerListener)
        this.timer.start()
        this.showFinger()
    }

    /**
     * Ends the tutorial without the analytics event or completion flag that finishTutorial() adds.
     */
    fun stop() {
        this.cleanup()
    }
}
