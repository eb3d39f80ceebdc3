package app.seaside

/**
 * A lane of the seaside bay that boats cross: screen x range, y range, depth (z) range, and the
 * steep that hides boats behind it (null when none does).
 */
class ChannelInfo(
    @JvmField val minX: Float,
    @JvmField val maxX: Float,
    @JvmField val minY: Float,
    @JvmField val maxY: Float,
    @JvmField val minZ: Float,
    @JvmField val maxZ: Float,
    @JvmField val steepName: String?,
)
