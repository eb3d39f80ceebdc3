/*
 * Shows an egg icon with a count of missing eggs and dispatches a BadgeEvent whenever the model's
 * enabled flag flips. The onChange and onEggFound listeners are attached in doStageAdded and
 * removed in doStageRemoved. The day and enabled-change listeners last from init until doDispose.
 * updateEggCount drives the state: it stores a changed count, restarts the timer, posts analytics
 * or completion work to the worker thread and refreshes the view. A tap reports completion, shows
 * a toolbar hint pointing to another landscape, or sends a hint request through the event bus.
 */
package app.pelsaLix

import app.ui3.ControlSkins
import app.core2.Analytics
import app.core2.getWorkerThread
import app.texture.AssetHub
import app.time.DelayTimer
import toolbar.ToolbarHint
import app.window.AppWindow
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TextShadow as Light
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.TextureSprite
import text2.TextField
import text2.TextFieldFactory
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class PelsaLixBadge(private val win: AppWindow) : BaseBadge() {
    private var enabled = false
    /**
     * Last count read from the model, where 0 means finished: the label is hidden and taps report
     * completion.
     */
    private var missingEggs = 0
    /**
     * Built on first use from the HUD landscape context's ticker; init already reaches it through
     * getEggBadge.
     */
    private val stateLazy by lazy {
        val landscapeContext = win.glView.hud.landscapeContext
        Group(landscapeContext.ticker)
    }
    private val eggIcon: TextureSprite
    private val counterLabel: TextField
    private val eventHelper = TapListener()
    private val timer: DelayTimer

    private val clickListener = object : TapListener.TapHandler() {
        override fun handle(e: DisplayEvent) {
            // With no eggs left, a tap only fires onPelsaLixFinishedTap on the worker thread.
            if (missingEggs == 0) {
                getWorkerThread().enqueue {
                    win.eventBus.onPelsaLixFinishedTap.invoke()
                }
                return
            }
            val landscapeId = win.glView.hud.landscape.info.id
            val pelsaLixModel = win.glView.hud.landscapeContext.pelsaLixModel
            val egg = pelsaLixModel.findNextMissingEgg(landscapeId)
            // A next egg in another landscape gets a toolbar hint; every other case goes through
            // openHint.
            if (egg != null && egg.landscapeId != landscapeId) {
                showHint()
                return
            }
            openHint()
        }

    }
    private val dayListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateView()
        }
    }

    private val enabledListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateView()
        }
    }
    private val eggVisibilityListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Fired by the timer from startTimer; it restarts the egg animation that
            // updateEggCount stops.
            getEggBadge().setPlaying(true)
        }
    }
    private val missingEggsListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateEggCount()
        }
    }
    private val eggFoundListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val landscapeId = win.glView.hud.landscape.info.id
            val pelsaLixModel = win.glView.hud.landscapeContext.pelsaLixModel
            val egg = pelsaLixModel.findNextMissingEgg(landscapeId)
            // Reacts only when the next missing egg lies outside the current landscape.
            if (egg != null && egg.landscapeId != landscapeId) {
                showHint()
            }
        }
    }

    private fun updateEggCount() {
        val pelsaLixModel = win.glView.hud.landscapeContext.pelsaLixModel
        val count = pelsaLixModel.findMissingEggsCount()

        // An unchanged count returns early, so the timer, analytics and completion work run only
        // when the count changes.
        if (missingEggs == count) {
            return
        }
        missingEggs = count

        timer.stop()
        // The timer runs again only while eggs remain; at 0 it stays stopped.
        if (missingEggs != 0) {
            startTimer()
        }
        getEggBadge().setPlaying(false)

        if (missingEggs != 0) {
            // firstEggFound is logged each time the count changes to exactly 14.
            if (missingEggs == 14) {
                // analytics
                getWorkerThread().post {
                    // analytics
                    val params = HashMap<String, String>()
                    params["action"] = "firstEggFound"
                    Analytics.logEvent("pelsaLix", params)
                }
            }
        } else {
            // finished
            getWorkerThread().post {
                // Runs on the worker thread each time the count changes to 0.
                YoModel.licenseManager.resetTrialStart()

                win.eventBus.onPelsaLixComplete.invoke()

                // analytics
                val params = HashMap<String, String>()
                params["action"] = "complete"
                Analytics.logEvent("pelsaLix", params)
            }
        }

        updateView()
    }

    private val pelsaLixModel: PelsaLixModel
        get() {
            return win.glView.hud.landscapeContext.pelsaLixModel
        }

    private fun getNextMissingEggLandscapeId(): String? {
        val landscapeId = win.glView.hud.landscape.info.id
        val pelsaLixModel = win.glView.hud.landscapeContext.pelsaLixModel
        val egg = pelsaLixModel.findNextMissingEgg(landscapeId)
        if (egg == null) return null
        return egg.landscapeId
    }

    private fun buildHintText(landscapeId: String): String? {
        // Returns null for a landscape id that LandscapeInfoCollection does not know; both callers
        // then use ":(" as the text.
        val info = LandscapeInfoCollection.get(landscapeId) ?: return null
        return Strings.format("Look for eggs in {0} landscape", Strings.localize(checkNotNull(info.manifest.name)))
    }

    private fun showHint() {
        val landscapeId = checkNotNull(getNextMissingEggLandscapeId())
        // The text is built on the worker thread, then the ToolbarHint is created and shown
        // through threadController.
        getWorkerThread().post {
            val hint = buildHintText(landscapeId)
            val text = hint ?: ":("
            threadController.post {
                val buttonManager = win.glView.hud.header.buttonManager
                val toolbarHint = ToolbarHint(win.glView.hud.header, null)
                toolbarHint.setText(text)
                toolbarHint.show()
            }
        }
    }

    private fun openHint() {
        val landscapeId = checkNotNull(getNextMissingEggLandscapeId())
        getWorkerThread().post {
            val hint = buildHintText(landscapeId)
            val text = hint ?: ":("
            win.eventBus.onEggHintRequest(text)
        }
    }

    private fun startTimer() {
        // Each call cancels first and then starts again with a delay of 30000, so a repeated call
        // restarts the same timer.
        timer.cancel()
        timer.setDelay(30000)
        timer.start()
    }

    private fun updateView() {
        val pelsaLixModel = win.glView.hud.landscapeContext.pelsaLixModel
        val newEnabled = pelsaLixModel.isEnabled()

        // The BadgeEvent goes out only when the model's flag differs from the cached one, and
        // BadgeBar uses it to add or remove this badge.
        if (enabled != newEnabled) {
            enabled = newEnabled
            val event = BadgeEvent(this)
            dispatcher.dispatch(event)
        }
        // A count of 0 hides the label, so when finished only the icon shows.
        val visible = missingEggs != 0

        counterLabel.isVisible = visible


        if (visible) {
            counterLabel.text = missingEggs.toString()
        }
        invalidate()
    }

    override fun doDispose() {
        win.glModel.momentModel.day.onChange.remove(dayListener)
        val pelsaLixModel = pelsaLixModel
        pelsaLixModel.onEnabledChange.remove(enabledListener)

        eventHelper.detach()
        super.doDispose()
    }

    override fun doLayout() {
        val sc = requireStage().uiManager.dpiScale
        eggIcon.x = 0f
        // The icon is lifted by EGG_ICON_Y_OFFSET times dpiScale; for example, at dpiScale 2, y is
        // -5.
        eggIcon.y = -sc * EGG_ICON_Y_OFFSET
        val pad = sc * 0
        counterLabel.x = eggIcon.width + pad
        // The label and the animated sprite are centred vertically on the icon. The size becomes
        // icon width plus label width (pad is 0) by icon height.
        counterLabel.y = eggIcon.y + eggIcon.height / 2 - counterLabel.height / 2

        val explosion = getEggBadge().sprite
        explosion.x = eggIcon.x
        explosion.y = eggIcon.y + eggIcon.height / 2 - explosion.height / 2

        setSize(eggIcon.width + pad + counterLabel.width, eggIcon.height)

        super.doLayout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val pelsaLixModel = pelsaLixModel
        pelsaLixModel.onChange.add(missingEggsListener)
        pelsaLixModel.onEggFound.add(eggFoundListener)
        // The count is read directly instead of through updateEggCount, so attaching to the stage
        // fires no analytics or completion, even at 0.
        missingEggs = pelsaLixModel.findMissingEggsCount()

        if (missingEggs != 0) {
            startTimer()
        }

        updateView()
    }

    override fun doStageRemoved() {
        val pelsaLixModel = pelsaLixModel
        pelsaLixModel.onChange.remove(missingEggsListener)
        pelsaLixModel.onEggFound.remove(eggFoundListener)
        // Stopping the timer here keeps it from restarting the animation while the badge is off
        // the stage.
        getEggBadge().setPlaying(false)
        timer.stop()
        super.doStageRemoved()
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun start() {
        // Because enabled starts false, this dispatches a BadgeEvent if the model is already
        // enabled.
        updateView()
    }


    fun getEggBadge(): Group {
        return stateLazy
    }

    companion object {
        private const val EGG_ICON_Y_OFFSET = 2.5f
    }

    init {
        val atlas = AssetHub.instance.atlas
        minWidth = 48 * Platform.uiScale
        minHeight = minWidth
        eggIcon = TextureSprite(atlas.findRegion("egg"))

        // Large screens draw the egg at 0.75 scale and others at 0.5; the animated egg sprite
        // copies this scale.
        val scale = if (Platform.FeatureFlags.isLargeScreen) 0.75f else 0.5f
        eggIcon.scaleX = scale
        eggIcon.scaleY = scale

        addChild(eggIcon)

        val mesh = win.glView.pixiStage.sceneTracker.renderConfig as ControlSkins
        counterLabel = TextFieldFactory.createTextField(mesh.getSmallFont())
        counterLabel.text = "?"
        counterLabel.alignment = 0
        val lightToning = Light(0x888888, 0.8f)
        lightToning.offsetY = 2f
        lightToning.offsetX = 2f
        counterLabel.shadow = lightToning

        addChild(counterLabel)

        // This first getEggBadge call creates the lazy Group during construction, through
        // win.glView.hud.
        addChild(getEggBadge().sprite)
        val eggScale: Float = eggIcon.scale
        getEggBadge().sprite.scaleX = eggScale
        getEggBadge().sprite.scaleY = eggScale
        getEggBadge().setPlaying(false)
        timer = DelayTimer(16, 1)
        timer.changeEvent.add(eggVisibilityListener)

        isInteractive = true
        // Taps reach clickListener through eventHelper, which doDispose detaches.
        eventHelper.attach(this, clickListener)

        val glModel = win.glModel
        glModel.momentModel.day.onChange.add(dayListener)

        val pelsaLixModel = pelsaLixModel
        // This listener stays registered for the badge's whole life and is removed only in
        // doDispose, unlike the onChange and onEggFound listeners.
        pelsaLixModel.onEnabledChange.add(enabledListener)
    }
}
