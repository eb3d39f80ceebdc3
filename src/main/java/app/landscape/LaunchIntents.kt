package app.landscape

import android.content.Context
import android.content.Intent

/**
 * Intents that open the main screen from a notification, optionally on a location and at a day
 * ("date") or a moment ("time") of its forecast.
 */
object LaunchIntents {
    @JvmStatic
    fun create(context: Context): Intent = Intent().setClassName(context, MAIN_ACTIVITY)

    @JvmStatic
    fun createForLocation(context: Context, locationId: String?, date: String?, time: String?): Intent {
        val intent = create(context)
        intent.putExtra("locationId", locationId)
        if (date != null) intent.putExtra("date", date)
        if (time != null) intent.putExtra("time", time)
        return intent
    }

    private const val MAIN_ACTIVITY = "yo.activity.MainActivity"
}
