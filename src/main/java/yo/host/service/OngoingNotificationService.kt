package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.core.AppHost
import notification.OngoingNotificationController

/**
 * The foreground service that shows the ongoing weather notification. network.OngoingNotificationServiceController starts
 * and stops it per the options; OngoingNotificationController draws and updates the notification.
 */
class OngoingNotificationService : Service() {
    private var controller: OngoingNotificationController? = null

    override fun onCreate() {
        super.onCreate()
        val controller = OngoingNotificationController(this)
        this.controller = controller
        controller.startInForeground()
        // The notification shows the model's home weather: it is drawn once the host has loaded
        // it (a start at boot or after a restart comes before that).
        AppHost.getInstance().startModelLoad { if (enabled && this.controller === controller) controller.start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (AppHost.getInstance().isModelLoaded) controller?.handleStartIntent(intent)
        return START_STICKY
    }

    override fun onDestroy() {
        controller?.stop()
        controller = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Set by the host at start-up; the service does nothing while it is false. */
        @JvmField
        var enabled = false

        @JvmField
        var logEnabled = false
    }
}
