package app.hud

import app.core2.workerThread
import app.window.AppWindow
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.Button2
import text2.FontStyle

/**
 * The phone HUD's share button: pressing it asks the window to share the landscape's picture.
 * onTap tells the screen of a press; colorTheme.style is the label's font, from the stage's theme.
 */
class CoverShareController(private val window: AppWindow) : Button2() {
    val onTap: EventSignal<Event>
        get() = actionEvent

    val colorTheme = ColorTheme()

    private val actionListener = EventListener<Event> {
        workerThread.post { window.eventBus.onShareButtonClick() }
    }

    init {
        name = "coverShare"
        setup()
        setText(Strings.translate("Share"))
        actionEvent.add(actionListener)
    }

    fun setHorizontalPadding(value: Float) {
        setPaddingLeft(value)
        setPaddingRight(value)
    }

    /** Puts the button's top edge at y. */
    fun alignTop(y: Float) {
        this.y = y
    }

    override fun doDispose() {
        actionEvent.remove(actionListener)
        super.doDispose()
    }

    inner class ColorTheme {
        var style: FontStyle? = null
            set(value) {
                field = value
                if (value != null) setFontStyle(value)
            }
    }
}
