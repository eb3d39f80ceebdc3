package sound

import rs.lib.mp.event.EventSignal

/**
 * The sounds of one scene: their folder in the assets and the master volume that players follow.
 */
open class SoundManager(val assetsPath: String = "sound") {
    val onChange = EventSignal<Any>()

    /** 0 mutes every player; a change is told to onChange. */
    var volume: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }

    /** The scene's short sounds (splashes), played by path in the assets folder. */
    private val shortSounds by lazy { app.sound.SoundHandle(this) }

    fun play(path: String, volume: Float, pan: Float) = shortSounds.play(path, volume, pan)

    /** The base manager holds no players of its own. */
    open fun dispose() {
    }
}
