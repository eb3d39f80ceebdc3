/*
 * Shows a snooze-and-dismiss alarm prompt on the landscape HUD view. show builds the button row
 * once, then on each call starts both button animation controllers, makes the view opaque and
 * makes the time bar shown and interactive; hide undoes these steps and dispatches changeEvent.
 * The button listeners record which button was pressed in pendingAction before hiding, while
 * dismiss clears it. The view and controllers are assigned only in buildView, so show has to run
 * before dismiss.
 */
package app.alarm

import app.core2.logInfo
import app.graphics.HorizontalLayout
import app.hud.LandscapeHudView
import app.texture.AssetHub
import app.tooltip.DisplayGroup
import app.ui3.UiLayoutItem
import i18n.Strings
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.Button2
import layout.LayoutContainer
import rs.lib.mp.pixi.TextureSprite

class AlarmPrompt(private val screen: LandscapeHudView) {
    private lateinit var snoozeButtonController: SnoozeButtonController
    private lateinit var dismissButtonController: DismissButtonController
    /**
     * Set on the first show so that buildView, which creates the controllers and the view, runs
     * only once.
     */
    var shown = false
        private set
    lateinit var view: LayoutContainer
        private set
    var active = false
        private set

    fun isActive(): Boolean = active
    @JvmField
    var changeEvent = EventSignal<Any>()
    @JvmField
    var pendingAction = -1

    private val snoozeListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            logInfo("Snooze")
            this@AlarmPrompt.pendingAction = 1
            this@AlarmPrompt.hide()
        }
    }
    private val dismissListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            logInfo("Dismiss")
            pendingAction = 2
            hide()
        }
    }

    private fun createButton(): Button2 {
        val button = Button2()
        button.name = "alarm-prompt-button"
        button.setUpSkin(AlphaSkin())
        return button
    }


    /**
     * The view is made transparent rather than removed, so a later show reuses it; stopping the
     * controllers also resets the buttons' rotation (and the snooze button's scale).
     */
    private fun hide() {
        active = false
        snoozeButtonController.stop()
        dismissButtonController.stop()
        view.alpha = 0f
        screen.setTimeBarInteractive(false)
        screen.setTimeBarShown(false)
        screen.invalidate()
        changeEvent.dispatch()
    }

    /**
     * Clears pendingAction so a changeEvent listener sees no button choice.
     */
    fun dismiss() {
        pendingAction = -1;
        hide()
    }

    fun buildView(): LayoutContainer {
        val stage = screen.requireStage()
        val density = stage.uiManager.density
        val layout = HorizontalLayout().apply {
            setMainAlignment(2)
            // For example, density 2 gives 128 on a large screen and 32 otherwise.
            setPadding(if (Platform.isLargeScreen()) 64 * density else 16 * density)
        }
        val result = DisplayGroup(layout).apply {
            // view is the same DisplayGroup that is returned, and it stays transparent until show
            // raises its alpha.
            view = this
            alpha = 0f
        }
        // Used as the gap between icon and label on both buttons.
        val iconSize = 8 * density
        val atlas = AssetHub.getInstance().uiAtlas

        val snoozeButton = createButton().apply {
            setup()
            setGap(iconSize)
            iconPosition = Button2.ICON_LEFT
            val snoozeButton = this
            val icon = TextureSprite(atlas.requireRegion("ic_snooze"))
            snoozeButton.icon = icon
            label.text = Strings.get("Snooze")
            val alphaSkin = skin as AlphaSkin
            alphaSkin.color = 0x3375d7
            alphaSkin.alphaLevel = 0x50
        }

        // Both controllers run on the landscape ticker; the fields keep them so show and hide can
        // start and stop them.
        val snoozeButtonController = SnoozeButtonController(screen.landscapeContext.ticker, snoozeButton)
        this.snoozeButtonController = snoozeButtonController
        snoozeButton.actionEvent.addListener(snoozeListener)
        result.addChild(UiLayoutItem(snoozeButton))

        val dismissButton = createButton().apply {
            setup()
            setGap(iconSize)
            iconPosition = Button2.ICON_LEFT
            val dismissButton = this
            val icon = TextureSprite(atlas.requireRegion("ic_alarm_off"))
            dismissButton.icon = icon
            label.text = Strings.get("Dismiss")
            val alphaSkin = skin as AlphaSkin
            alphaSkin.color = 0x40aa2e
            alphaSkin.alphaLevel = 0x50
        }

        val dismissButtonController = DismissButtonController(screen.landscapeContext.ticker, dismissButton)
        this.dismissButtonController = dismissButtonController
        dismissButton.actionEvent.addListener(dismissListener)
        result.addChild(UiLayoutItem(dismissButton))
        return view
    }

    fun show() {
        if (!shown) {
            shown = true
            buildView()
        }
        snoozeButtonController.start()
        dismissButtonController.start()
        active = true
        view.alpha = 1f
        screen.setTimeBarInteractive(true)
        screen.setTimeBarShown(true)
        screen.invalidate()
    }

    companion object
}
