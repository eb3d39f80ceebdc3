package intents

import android.content.Context
import android.content.Intent

/**
 * Intents a widget opens the app with.
 */
object WidgetIntents {
    private const val MAIN_ACTIVITY = "yo.activity.MainActivity"

    @JvmStatic
    fun createMainIntent(context: Context): Intent = Intent().setClassName(context, MAIN_ACTIVITY)
}
