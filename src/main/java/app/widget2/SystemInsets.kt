package app.widget2

import android.content.res.Resources

/** The system bars' room on the screen, in pixels. */
class SystemInsets private constructor() {
    /** Height of the navigation bar at the bottom of the screen, 0 when there is none. */
    fun getBottomInset(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id) else 0
    }

    /** Height of the status bar at the top of the screen, 0 when there is none. */
    fun getTopInset(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id) else 0
    }

    companion object {
        private val instance = SystemInsets()

        @JvmStatic
        fun getInstance(): SystemInsets = instance
    }
}
