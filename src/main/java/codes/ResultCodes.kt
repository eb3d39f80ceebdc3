package codes

import android.app.Activity

/**
 * Activity result codes in the organizer's own terms: OK is 10 and cancelled is 11 (the reverse of
 * what LandscapeOrganizerActivity hands back); the app's own codes pass through.
 */
object ResultCodes {
    const val OK = 10
    const val CANCELED = 11

    @JvmStatic
    fun fromInt(resultCode: Int): Int = when (resultCode) {
        Activity.RESULT_OK -> OK
        Activity.RESULT_CANCELED -> CANCELED
        else -> resultCode
    }
}
