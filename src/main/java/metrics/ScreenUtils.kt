package metrics

/** Screen measures. */
object ScreenUtils {
    /** Whole density-independent scale of a screen of the given dpi (160 dpi is 1), at least 1. */
    @JvmStatic
    fun densityOf(dpi: Int): Int = maxOf(1, Math.round(dpi / 160f))
}
