/*
 * Reads the display's full size in pixels, including areas the system bars cover, and derives the
 * density scale, the width in dp and whether the device counts as a tablet. getSize and get return
 * the same array as getScreenSize.
 */
package app.util3

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**
 * Screen size of the device in pixels, as {width, height}.
 */
object ScreenSize {

    @JvmStatic
    fun getScreenSize(context: Context): IntArray {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun getSize(context: Context): IntArray = getScreenSize(context)

    @JvmStatic
    fun get(context: Context): IntArray = getScreenSize(context)

    @JvmStatic
    fun getDisplayScale(context: Context): Float = context.resources.displayMetrics.density

    /**
     * The pixel width is divided by the density and rounded. For example, 1080 px at density 2.75
     * gives 392.7, so 393 dp.
     */
    @JvmStatic
    fun getWidthDp(context: Context): Int = Math.round(getScreenSize(context)[0] / getDisplayScale(context))

    /**
     * A tablet has a shortest side of at least 600 dp.
     */
    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
