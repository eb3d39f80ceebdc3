package config

/**
 * Switches of the app's build for recorded runs (sound recording, tracking): off unless such a run
 * turns them on. With either on, the landscapes show fixed content (the flag shows "us").
 */
object AppConfig {
    @JvmField
    var SoundEnabled = false

    @JvmField
    var TrackingEnabled = false
}
