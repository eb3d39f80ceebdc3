/*
 * Offers to bring back the status-bar temperature when its ongoing notification is on in the app
 * but blocked by the system, which is the test shouldOffer makes. onLaunch shows a dialog built by
 * createDialogBuilder and passes finish() as the dismissal callback. The dialog has a "Remind Me
 * Later" check box, checked by default. On every dismissal onDismissCheck either reschedules the
 * offer with a doubled delay or turns it off, and then runs the callback. The positive button
 * opens whichever notification settings screen matches what is disabled.
 */
package app.onboarding

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import app.preload.MainWindowBase
import app.util4.DeviceUtils
import alarm.NotificationOptions
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class TemperatureOfferController constructor(host: StartGuideController) : DelayedLaunchItem(host) {
    private fun showDialog() {
        val mainWindow = host.win as MainWindowBase
        val context = mainWindow.context
        // The dismissed lambda runs at the end of onDismissCheck, so finish() comes after the
        // offer is rescheduled.
        val builder = createDialogBuilder(context, dismissed = { finish() })
        val dialog = builder.create()
        dialog.show()
    }

    override fun onLaunch() {
        showDialog()
    }

    companion object {
        fun shouldOffer(): Boolean {
            return NotificationOptions.isOngoingNotificationEnabled2 && NotificationOptions.isOngoingNotificationSystemBlocked2
        }

        /**
         * If notifications are off for the whole app, the app settings open. If only the channel
         * is off, that channel's settings open. If both read as enabled, the app settings open
         * anyway.
         */
        private fun onRemindClick(context: Context, di: DialogInterface, which: Int) {
            val channelId = "prima"
            val notificationsEnabled = DeviceUtils.areNotificationsEnabled2(context)
            val channelEnabled = DeviceUtils.isChannelEnabled(context, channelId)
            if (!notificationsEnabled) {
                DeviceUtils.openAppNotificationSettings(context)
            } else if (!channelEnabled) {
                DeviceUtils.openChannelNotificationSettings(context, channelId)
            } else {
                DeviceUtils.openAppNotificationSettings(context)
            }
        }

        /**
         * Runs on every dismissal, including after the positive button and after a back press.
         */
        private fun onDismissCheck(checkBox: CheckBox, dismissed: () -> Unit, di: DialogInterface) {
            if (checkBox.isChecked) {
                // Double the delay before the next offer
                val sessionCount = GeneralSettings.activitySessionCount
                // Example: session count 10 and delta 3 give a next offer at session 13, and the
                // stored delta becomes 6 for the reminder after that.
                val delta = GeneralOptions.getOfferLaunchDelta("temperatureNotificationMissing")
                GeneralOptions.setOfferLaunchDelta("temperatureNotificationMissing", delta * 2)
                GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", sessionCount + delta)
            } else {
                // With the box unchecked, the next launch count is set to -1 and the delta is left
                // unchanged.
                GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1)
            }
            dismissed()
        }

        fun createDialogBuilder(context: Context, dismissed: () -> Unit): AlertDialog.Builder {
            val checkBoxLayout = View.inflate(context, R.layout.alert_check_box, null)
            // The cast throws if the alert_checkbox view in the inflated layout is not a CheckBox.
            val checkBox = checkBoxLayout.findViewById<View>(R.id.alert_checkbox) as CheckBox
            checkBox.isChecked = true
            checkBox.text = Strings.localize("Remind Me Later")
            val title = Strings.localize("Temperature is gone from the status bar.")
            val builder = AlertDialog.Builder(context)
            builder.setMessage(Strings.localize("Cause: notifications were disabled for YoWindow.") + "\n"
                + "                    \n"
                + Strings.localize("Enable notifications to display the temperature."))
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_yowindow_circle_icon)
            builder.setCancelable(true)
            // The check-box layout becomes the dialog's custom view, shown below the message.
            builder.setView(checkBoxLayout)
            builder.setPositiveButton(Strings.formatKeepLocal("Open {0}", Strings.localize("Notification Settings"))) { di, which ->
                onRemindClick(context, di, which)
            }
            builder.setOnDismissListener { di ->
                onDismissCheck(checkBox, dismissed, di)
            }
            return builder
        }
    }
}
