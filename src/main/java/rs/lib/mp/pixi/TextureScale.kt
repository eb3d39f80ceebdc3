package rs.lib.mp.pixi

/** Scales in texture pixels: a density rounded to the nearest texture resolution. */
object TextureScale {
    fun scaled(density: Float): Float = DensityBuckets.scale(density)
}
