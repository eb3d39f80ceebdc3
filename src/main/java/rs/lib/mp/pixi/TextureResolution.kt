package rs.lib.mp.pixi

/** The scale of a texture resolution index. */
object TextureResolution {
    fun scaleOf(resolution: Int): Float = DensityBuckets.resolutionScale(resolution)
}
