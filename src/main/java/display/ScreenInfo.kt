package display

import android.content.res.Resources

/** What the screen offers the wallpaper. */
object ScreenInfo {
    @JvmStatic
    fun getInstance(): ScreenInfo = this

    /**
     * 1 when the wallpaper may be drawn full screen, under the status bar; -1 when the screen
     * has no status bar for it to go under.
     */
    fun getFullScreenMode(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0 && resources.getDimensionPixelSize(id) > 0) 1 else -1
    }
}
