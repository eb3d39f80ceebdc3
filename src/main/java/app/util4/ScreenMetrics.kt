package app.util4

import android.content.Context

/**
 * Size of the display area that the app can use, in pixels.
 */
object ScreenMetrics {
    @JvmStatic
    fun getUsableWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getUsableHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
