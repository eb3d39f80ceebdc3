package scene

import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.PixiStage

/**
 * The user interface scale of a stage and its render configuration (skins and fonts); onChange
 * tells of a new configuration or scale.
 */
class SceneTracker(val stage: PixiStage) {
    val onChange = EventSignal<Any>()

    /** Pixels per density-independent pixel. */
    var density = 1f

    /** Scale of the user interface, density times the user's size choice. */
    var scale = 1f
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }

    var dpiScale = 1f

    var renderConfig: Any? = null
        private set

    fun getUiScale(): Float = scale

    fun setRenderConfig(config: Any) {
        renderConfig = config
        onChange.dispatch(this)
    }

    fun dispose() {
        onChange.clear()
        renderConfig = null
    }
}
