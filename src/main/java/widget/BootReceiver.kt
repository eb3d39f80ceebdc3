/*
 * Starts the shared AppHost's ongoing-notification service controller when the boot-completed
 * broadcast arrives; any other action is only logged.
 */
package widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.AppHost
import log.Logger

class BootReceiver: BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		Logger.log("BootReceiver.onReceive()")
		val action = intent.action ?: return
		if ("android.intent.action.BOOT_COMPLETED" == action) {
			AppHost.getInstance().ongoingNotificationServiceController.start()
		}
	}
}
