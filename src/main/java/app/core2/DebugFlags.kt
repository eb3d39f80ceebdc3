package app.core2

/**
 * Debug switches; AppHost turns them on for debug builds.
 */
object DebugFlags {
    @JvmField
    var enabled = false

    val isDebug: Boolean
        get() = enabled || Config.debugMode

    val assertionsEnabled: Boolean
        get() = isDebug

    val debugChecksEnabled: Boolean
        get() = isDebug
}
