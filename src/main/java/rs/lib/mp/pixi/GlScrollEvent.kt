package rs.lib.mp.pixi

/** A scroll of the GL view by (dx, dy) pixels, during the gesture that began with source. */
class GlScrollEvent(
    @JvmField val source: DisplayEvent,
    @JvmField val touch: DisplayEvent,
    @JvmField val dx: Float,
    @JvmField val dy: Float,
    @JvmField val phase: Int,
) : StageEvent("scroll")
