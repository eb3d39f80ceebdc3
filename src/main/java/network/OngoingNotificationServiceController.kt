package network

import alarm.NotificationOptions
import android.content.Intent
import androidx.core.content.ContextCompat
import app.core2.AppContext
import app.core2.writeLog

/**
 * The app's side of the ongoing weather notification: keeps OngoingNotificationService running
 * while the notification is on in the options, and stops it when it is off. The service draws and
 * updates the notification itself (OngoingNotificationController).
 * update() does nothing until start(), which the host calls once the model has loaded.
 */
class OngoingNotificationServiceController {
    private var started = false

    fun start() {
        started = true
        update()
    }

    fun update() {
        if (!started) return
        val context = AppContext.application
        // Named, not referenced, so that this class does not need the service's whole model.
        val intent = Intent(ACTION_UPDATE).setClassName(context, SERVICE)
        if (!NotificationOptions.isOngoingNotificationEnabled) {
            context.stopService(intent)
            return
        }
        try {
            // A running service takes the intent as a request to redraw.
            ContextCompat.startForegroundService(context, intent)
        } catch (e: IllegalStateException) {
            // From API 31 a foreground service may not be started while the app is in the
            // background; the next update from a screen starts it.
            writeLog(TAG, "update: service not started, $e")
        }
    }

    companion object {
        private const val TAG = "NetworkMonitor"
        const val ACTION_UPDATE = "yo.notification.UPDATE"
        const val SERVICE = "yo.host.service.OngoingNotificationService"
    }
}
