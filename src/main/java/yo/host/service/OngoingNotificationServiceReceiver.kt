/*
 * Starts the ongoing notification service from an exact alarm. scheduleAlarm builds a broadcast
 * aimed at this receiver, carrying the start action, and sets an exact alarm one second ahead.
 * When the alarm fires, onReceive checks the action and asks the app host's controller to start
 * the service.
 */
package yo.host.service

import app.util4.AlarmHelper
import app.util4.getBroadcastPendingIntent
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppHost
import app.core2.writeLog

class OngoingNotificationServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        writeLog(TAG, "onReceive: $intent")
        // A null intent is logged and then ignored, and so is any action other than the start
        // action.
        intent ?: return
        if (ACTION_START == intent.action) {
            AppHost.getInstance().ongoingNotificationServiceController.start()
        }
    }

    companion object {
        private const val TAG = "OngoingNotificationServiceReceiver"
        private const val ACTION_START = "yo.host.service.START"
        private const val INTERVAL_MILLISECONDS = 1000L   // 1 second

        /**
         * Schedules an exact alarm which delivers the start action to [OngoingNotificationServiceReceiver].
         */
        fun scheduleAlarm(context: Context) {
            val canScheduleExactAlarms = AlarmHelper.canScheduleExactAlarms2(context)
            writeLog(TAG, "scheduleAlarm: canScheduleExactAlarms=$canScheduleExactAlarms")
            // Without exact-alarm permission nothing is scheduled, so this path never starts the
            // service.
            if (!canScheduleExactAlarms) {
                return
            }

            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java).apply {
                `package` = context.packageName
                action = ACTION_START
            }
            // With FLAG_CANCEL_CURRENT and the fixed request code 42, each call replaces an
            // earlier matching pending intent instead of adding a second one.
            val flags = PendingIntent.FLAG_CANCEL_CURRENT
            val pendingIntent = getBroadcastPendingIntent(context, 42, intent, flags)
            val startMillis = System.currentTimeMillis() + INTERVAL_MILLISECONDS
            AlarmHelper.setExactAlarm(context, startMillis, pendingIntent)
        }
    }
}
