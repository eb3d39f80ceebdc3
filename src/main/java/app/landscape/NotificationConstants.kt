/*
 * Intent extra keys and the origin value used for push notifications. isFirebaseMainIntent is true
 * only for ACTION_MAIN intents whose origin extra equals FIREBASE_ORIGIN.
 */
package app.landscape

import android.content.Intent
import app.util3.Utils

object NotificationConstants {
    @JvmField
    val TITLE_KEY = "title"
    @JvmField
    val MESSAGE_KEY = "message"
    @JvmField
    val ID_KEY = "id"
    @JvmField
    val ORIGIN_KEY = "origin"
    @JvmField
    val FIREBASE_ORIGIN = "firebase-notification"

    @JvmStatic
    fun isFirebaseMainIntent(intent: Intent) : Boolean {
        return Intent.ACTION_MAIN == intent.action &&  Utils.equalsNullSafe(intent.getStringExtra(ORIGIN_KEY), FIREBASE_ORIGIN)
    }
}
