package rs.lib.mp.pixi

/** The stage of the calling thread, for code that reaches it statically. */
object Stage {
    @JvmStatic
    fun getInstance(): PixiStage = PixiStage.current
}
