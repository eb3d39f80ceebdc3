package scene

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import platform.Platform
import rs.lib.mp.pixi.PixiStage
import ui.Theme

/**
 * The user interface scale of a stage, its render configuration (skins and fonts) and its style:
 * the colours and alphas that controls read by name ("color", "alpha", "backgroundColor", ...).
 * onChange tells of a new configuration, scale or style value.
 */
class SceneTracker(val stage: PixiStage) {
    val onChange = EventSignal<Event>()

    /** Pixels per density-independent pixel: the screen's. */
    var density = Platform.density

    /** Scale of the user interface, density times the user's size choice. */
    var scale = density
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(Event(Event.CHANGE))
        }

    var dpiScale = density

    var renderConfig: Any? = null
        private set

    /** The fonts of the stage's user interface. */
    var theme = Theme()

    /** The style values by name: Int colours (0xRRGGBB) and Float alphas. */
    private val values = HashMap<String, Any>(DEFAULT_STYLE)

    /** The style's change signal under the name the style's readers use. */
    val changeSignal: EventSignal<Event>
        get() = onChange

    val changeEvent: EventSignal<Event>
        get() = onChange

    fun getUiScale(): Float = scale

    /** A colour of the style, -1 where the style has none of that name. */
    fun getColor(name: String): Int = (values[name] as? Int) ?: -1

    fun getInt(name: String): Int = getColor(name)

    fun getIntValue(name: String): Int = getColor(name)

    fun getFloatValue(name: String): Float = getFloat(name)

    /** An alpha of the style, NaN where the style has none of that name. */
    fun getFloat(name: String): Float = (values[name] as? Float) ?: Float.NaN

    fun setColor(name: String, value: Int) = setValue(name, value)

    fun setFloat(name: String, value: Float) = setValue(name, value)

    private fun setValue(name: String, value: Any) {
        if (values[name] == value) return
        values[name] = value
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun setRenderConfig(config: Any) {
        renderConfig = config
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun dispose() {
        onChange.clear()
        renderConfig = null
    }

    companion object {
        /** The plain style: white text on a translucent black, darker when pressed. */
        private val DEFAULT_STYLE: Map<String, Any> = mapOf(
            "color" to 0xffffff,
            "alpha" to 1f,
            "minorColor" to 0xffffff,
            "backgroundColor" to 0x000000,
            "backgroundAlpha" to 0.3f,
            "darkBackgroundColor" to 0x000000,
            "darkBackgroundAlpha" to 0.6f,
            "focusColor" to 0x2196f3,
            "highlightColor" to 0xffc107
        )
    }
}
