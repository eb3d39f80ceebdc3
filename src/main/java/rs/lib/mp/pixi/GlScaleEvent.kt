package rs.lib.mp.pixi

/**
 * A pinch of the GL view around (focusX, focusY) by scaleFactor; phase 1 begins it, 0 goes on and
 * 2 ends it.
 */
class GlScaleEvent(
    @JvmField val source: DisplayEvent,
    @JvmField val focusX: Float,
    @JvmField val focusY: Float,
    @JvmField val scaleFactor: Float,
    @JvmField val phase: Int,
) : GlEvent("scale")
