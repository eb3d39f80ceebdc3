package navigation

import android.app.Activity

/**
 * Knows the activity that shows the app's main screen.
 */
object Navigator {
    var mainActivityClass: Class<out Activity>? = null
        private set

    @JvmStatic
    fun register(activityClass: Class<out Activity>) {
        mainActivityClass = activityClass
    }
}
