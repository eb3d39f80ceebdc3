/*
 * Shows three kinds of dialogs: a yes/no consent prompt, an uppercase-titled warning with OK and
 * Cancel, and an unlock prompt built by UnlockDialog. Each button lambda forwards to a private
 * handler, which runs exactly the callback passed in by the caller. The helper keeps no state, so
 * every call builds and shows a fresh dialog.
 */
package app.providers

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import java.util.Locale
import app.store.UnlockDialog
import i18n.Strings

object DialogHelper {

    fun showConsentDialog(activity: Activity,
                          message: String?,
                          agreeCallback: () -> Unit,
                          disagreeCallback: () -> Unit,
                          cancelCallback: () -> Unit
    ) {
        val dlgAlert = AlertDialog.Builder(activity)
        dlgAlert.setMessage(message)
        // Button labels are localized, but the index passed by the listener is ignored. Only which
        // button was pressed matters.
        dlgAlert.setPositiveButton(Strings.localize("Yes")) { _: DialogInterface, index: Int -> onAgreeClick(agreeCallback) }
        dlgAlert.setNegativeButton(Strings.localize("No")) { _: DialogInterface, index: Int -> onDisagreeClick(disagreeCallback) }
        // This fires when the dialog is cancelled rather than answered, for example by the back
        // key. The caller can then tell "No" apart from dismissing the prompt.
        dlgAlert.setOnCancelListener { onCancelClick(cancelCallback) }
        dlgAlert.create().show()
    }

    fun showWarningDialog(activity: Activity, message: String?, agreeCallback: () -> Unit) {
        // The localized title is uppercased with the device's default locale.
        val title = Strings.localize("Warning").uppercase(Locale.getDefault())
        val dlgAlert = AlertDialog.Builder(activity)
        dlgAlert.setMessage(message)
        dlgAlert.setTitle(title)
        dlgAlert.setPositiveButton("OK") { _: DialogInterface, index: Int -> onWarningOk(agreeCallback) }
        // Cancel only cancels the dialog. No cancel listener is set here, so agreeCallback runs
        // solely on OK.
        dlgAlert.setNegativeButton(Strings.localize("Cancel")) { dialog: DialogInterface, index: Int -> onWarningCancel(dialog) }
        dlgAlert.create().show()
    }

    fun showUnlockDialog(activity: Activity) {
        val unlockDialog = UnlockDialog(activity)
        val dialog = unlockDialog.createDialog(Strings.localize("Get Full Version"),
            Strings.localize("All weather stations available in Full Version of YoWindow"),
            Strings.localize("Unlock weather station"))
        // Unlocking closes the dialog this method created.
        unlockDialog.setUnlockCallback { dialog.dismiss() }
        dialog.show()
    }

    private fun onAgreeClick(agreeCallback: () -> Unit) {
        agreeCallback()
    }

    private fun onDisagreeClick(disagreeCallback: () -> Unit) {
        disagreeCallback()
    }

    private fun onCancelClick(cancelCallback: () -> Unit) {
        cancelCallback()
    }

    private fun onWarningOk(agreeCallback: () -> Unit) {
        agreeCallback()
    }

    private fun onWarningCancel(dialog: DialogInterface) {
        dialog.cancel()
    }
}
