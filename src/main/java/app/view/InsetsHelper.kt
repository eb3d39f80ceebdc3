package app.view

import android.graphics.Insets
import android.view.WindowInsets

/**
 * Window insets of the system bars (Android Q and up).
 */
object InsetsHelper {
    @JvmStatic
    fun getSystemInsets(insets: WindowInsets): Insets = insets.systemWindowInsets

    /** Marks the insets used: the views below get none. */
    @JvmStatic
    fun consume(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()
}
