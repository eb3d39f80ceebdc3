package rs.lib.mp.pixi

/**
 * Texture resolutions: the Android density buckets that atlases are drawn for, by index, with the
 * scale of each against the 160 dpi base.
 */
object DensityBuckets {
    private val sizeFolders = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
    private val scales = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)

    fun getSizeFolders(): Array<String> = sizeFolders

    fun resolutionScale(resolution: Int): Float = scales[resolution]

    /** The resolution whose scale is nearest to the given density. */
    fun resolutionOf(density: Float): Int {
        var best = 0
        for (i in scales.indices) {
            if (Math.abs(scales[i] - density) < Math.abs(scales[best] - density)) best = i
        }
        return best
    }

    /** The density rounded to the scale of its resolution, e.g. 2.6 gives 3. */
    fun scale(density: Float): Float = scales[resolutionOf(density)]
}
