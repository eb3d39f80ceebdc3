package yo.notification.valrefen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppHost
import app.core2.Callback2

/**
 * The daily warming/cooling check alarm: once the model has loaded, ValreFenNotificationController
 * runs the check.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val host = AppHost.getInstance()
        host.startModelLoad(Callback2 { host.widgetUpdater.onAlarm() })
    }
}
