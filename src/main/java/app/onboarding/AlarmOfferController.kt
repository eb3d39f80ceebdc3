/*
 * Decides whether to remind the user, on Android Q and later, that alarm notifications are off,
 * and shows that reminder as one start-guide item. shouldOffer is the gate. onLaunch stores the
 * current time in the guide option before showing the dialog, which keeps shouldOffer false for
 * the next day. Any dismissal of the dialog finishes the item. createDialogBuilder is a static
 * method, so Java callers can build the same dialog, with or without the Skip button.
 */
package app.onboarding

import alarmclock.AlarmQueries
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import app.time.DateTimeUtil
import app.util4.DeviceUtils
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class AlarmOfferController(host: StartGuideController) : DelayedLaunchItem(host) {
    private fun showDialog() {
        // The host is cast to StartGuideController to reach mainFragment, and requireActivity
        // throws if that fragment has no activity.
        val fragment = (host as StartGuideController).mainFragment
        val activity = fragment.requireActivity()

        val builder = createDialogBuilder(activity, true)
        // The dialog is cancelable, so a button, the back key or an outside tap all end up here
        // and finish the item.
        builder.setOnDismissListener { di ->
            onDialogDismissed(di)
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onDialogDismissed(di: DialogInterface) {
        finish()
    }

    override fun onLaunch() {
        // The time is stored before the dialog shows, so shouldOffer stays false for a day even if
        // the user closes the dialog at once.
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = DateTimeUtil.now
        showDialog()
    }

    companion object {
        /**
         * Returns true only on Q or later, when at least one alarm exists, app notifications or
         * the "alarms" channel are off, and the last offer time is empty or at least a day old.
         */
        fun shouldOffer(context: Context): Boolean {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val alarms = AlarmQueries.query(context.contentResolver, null, null, null)
                if (alarms.size == 0) return false
                val notificationsEnabled = DeviceUtils.areNotificationsEnabled2(context)
                val channelEnabled = DeviceUtils.isChannelEnabled(context, "alarms")
                // With both enabled the stored time is reset to 0, so a later loss of
                // notifications passes the day check at once.
                if (notificationsEnabled && channelEnabled) {
                    val opt = GeneralOptions.alarmNotificationDisabledGuide
                    opt.timestamp = 0
                    return false
                }
                var time = 0.toLong()
                val now = DateTimeUtil.now
                val lastTime = GeneralOptions.alarmNotificationDisabledGuide
                time = lastTime.timestamp
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. An offer made 23 hours ago gives false,
                // and one made 25 hours ago gives true.
                return if (DateTimeUtil.isEmpty(time)) true else now - time >= 24 * 60 * 60 * 1000
            } else return false
        }

        private fun onSkipClick(di: DialogInterface, which: Int) {
        }

        private fun onOpenSettingsClick(activity: Activity, di: DialogInterface, which: Int) {
            DeviceUtils.openAppNotificationSettings(activity)
        }

        @JvmStatic
        @TargetApi(Build.VERSION_CODES.Q)
        fun createDialogBuilder(activity: Activity, allowCancel: Boolean): AlertDialog.Builder {
            val title = Strings.localize("Alarm Clock")
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(
                Strings.localize("Alarm Clock is not able to ring.") + " "
                    + Strings.localize("Please, enable \"Alarm Clock\" notification")
            )
            builder.setTitle(title)
            builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
            builder.setCancelable(true)
            if (allowCancel) {
                builder.setNegativeButton(Strings.localize("Skip")) { di, which ->
                    this.onSkipClick(di, which)
                }
            }
            // The button label inserts the app's own label into "Open {0}". Tapping it opens the
            // app's notification settings and closes the dialog, which then reaches the dismiss
            // listener set in showDialog.
            builder.setPositiveButton(Strings.formatKeepLocal("Open {0}", activity.applicationInfo.loadLabel(activity.packageManager).toString())) { di, which ->
                this.onOpenSettingsClick(activity, di, which)
            }
            return builder
        }
    }
}
