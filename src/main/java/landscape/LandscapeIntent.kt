package landscape

import android.content.Intent
import app.landscape.LocalTimeOverride
import yo.activity.YoActivityInputException

/**
 * What an intent that opens the app asks for: a landscape (extra "landscapeId") and a local day
 * and time for the scene (extras "localDay" and "localTime", in ms; 0 keeps now).
 */
class LandscapeIntent : LocalTimeOverride() {
    var landscapeId: String? = null

    @Throws(YoActivityInputException::class)
    fun parse(intent: Intent) {
        val extras = intent.extras ?: return
        landscapeId = extras.getString("landscapeId")
        if (landscapeId?.isBlank() == true) {
            landscapeId = null
            throw YoActivityInputException("landscapeId is blank")
        }
        localDay = extras.getLong("localDay", 0L)
        localTime = extras.getLong("localTime", 0L)
    }
}
