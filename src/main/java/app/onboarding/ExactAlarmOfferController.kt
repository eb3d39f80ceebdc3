/*
 * Shows, as a start-guide item, a dialog asking for the exact-alarm permission. onLaunch checks
 * the permission first and shows the dialog only when exact alarms can't be scheduled. Dismissing
 * the dialog calls finish(), and onFinish then dismisses any dialog still open and drops the
 * reference to it.
 */
package app.onboarding

import app.alarm2.AlarmPermissionDialog
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.preload.MainWindowBase
import app.util4.AlarmHelper

class ExactAlarmOfferController(controller: StartGuideController) : DelayedLaunchItem(controller) {
    init {
        launchRequested = true
    }

    @SuppressLint("InlinedApi")
    private fun showExactAlarmDialog() {
        val context = (host.win as MainWindowBase).fragment.requireActivity()
        val builder = AlarmPermissionDialog.create(context) {
            // check throws IllegalStateException below API 31 (S), where this settings action does
            // not exist.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            context.startActivity(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"))
        }
        builder.setOnDismissListener { dialog -> onDialogDismissed(dialog) }
        // The dialog is kept so that onFinish can close it if the item finishes some other way.
        this.dialog = builder
        builder.show()
    }

    private var dialog: AlertDialog? = null

    override fun onFinish() {
        dialog?.dismiss()
        dialog = null
    }

    override fun onLaunch() {
        val context = (host.win as MainWindowBase).context
        val canSchedule = AlarmHelper.canScheduleExactAlarms2(context)
        if (canSchedule) {
            // The permission is already granted, so no dialog is shown.
            return
        }
        showExactAlarmDialog()
    }

    private fun onDialogDismissed(di: DialogInterface) {
        finish()
    }
}
