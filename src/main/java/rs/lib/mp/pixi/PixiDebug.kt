package rs.lib.mp.pixi

/** Switches on the logs of texture and atlas loading. */
object PixiDebug {
    @JvmField
    var enabled = false
}
