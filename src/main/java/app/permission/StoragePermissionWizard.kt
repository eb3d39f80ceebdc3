/*
 * Guides the user through granting storage access for landscapes. start finishes at once with OK
 * when storage is already available outside debug mode; otherwise it shows a dialog whose message
 * depends on the RestoreReason. Pressing Next starts an open-document-tree request through the
 * ActivityResultController. The result listener then either initializes landscape storage with the
 * picked URI and finishes with OK, or shows the dialog again. Cancelling the dialog finishes with
 * CANCELLED. Every outcome is dispatched through the result signal.
 */
package app.permission

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.activity2.ActivityResultController
import app.activity2.RestoreReason
import app.core2.Config
import app.core2.writeLog
import app.event.Signal
import i18n.Strings
import app.state2.AppServices
import yo.app.R
import app.util2.MiscHelper
import app.util3.Utils
import app.util4.IntentUtils
import java.lang.ref.WeakReference
import rs.lib.mp.event.EventListener

class StoragePermissionWizard(
    host: Fragment, private val resultController: ActivityResultController
) {

    /**
     * Held weakly so the wizard does not keep the fragment alive. openSettings returns without
     * starting a request when it has been collected, and showDialog returns when no activity is
     * found.
     */
    private val hostRef = WeakReference(host)
    /**
     * Assigned only by showDialog, so calling cancel before any dialog was shown throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: AlertDialog

    enum class WizardResult(private val code: Int) {
        OK(1), CANCELLED(2)
    }

    /**
     * Set by start and read by showDialog, so start must run before any dialog is shown.
     */
    private lateinit var mode: RestoreReason
    /**
     * Starts true. It is cleared when storage is already available or a folder is picked, and
     * otherwise follows the checkbox.
     */
    private var showAgain = true
    private var isResultListenerAdded = false
    val result = Signal<WizardResult>()
    private fun buildMessage(reason: RestoreReason): StringBuilder {
        return when (reason) {
            RestoreReason.SAVE_LANDSCAPE -> StringBuilder().apply {
                append(Strings.translate("YoWindow needs an access to the Storage to save the landscape."))
                append(" ")
                append(Strings.translate("Please grant a permission to access the Storage at the next step."))
            }
            RestoreReason.MIGRATION -> StringBuilder().apply {
                append(Strings.translate("The landscapes, that you have made, could be lost."))
                append(" ")
                append(Strings.translate("YoWindow needs an access to the Storage to preserve the landscapes."))
                append(" ")
                append(Strings.translate("Please grant a permission to access the Storage at the next step."))
            }
            RestoreReason.RESTORATION -> StringBuilder().apply {
                append(Strings.translate("YoWindow needs an access to the Storage to restore the landscapes."))
                append(" ")
                append(Strings.translate("Please grant a permission to access the Storage at the next step."))
            }
        }
    }

    private fun finish(wizardResult: WizardResult) {
        writeLog("StoragePermissionWizard", "finish: showAgain=$showAgain, result=$wizardResult")
        result.dispatch(wizardResult)
    }

    private fun openSettings() {
        // The listener is added on the first "Next" press only; its failure path reopens the dialog,
        // and later retries reuse the same registration.
        if (!isResultListenerAdded) {
            resultController.resultEvent.add(resultListener)
            isResultListenerAdded = true
        }
        val intent = IntentUtils.createOpenDocumentTreeIntent2()
        val fragment = hostRef.get() ?: return
        resultController.startRequest(fragment, intent)
    }

    private fun showDialog() {
        val title = Strings.translate("Storage")
        val activity = hostRef.get()?.activity
        Utils.failIfNull(activity, "Activity null")
        if (activity == null) return
        val message = buildMessage(mode)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.dialog_icon)
        val view = View.inflate(activity, R.layout.permission_dialog, null)
        builder.setView(view)
        val checkBox = view.findViewById<CheckBox>(R.id.checkbox)
        // The checkbox is visible only for MIGRATION. Its listener and text are still set in every
        // mode while showAgain is true.
        checkBox.visibility = if (mode == RestoreReason.MIGRATION) View.VISIBLE else View.GONE
        if (showAgain) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { _: CompoundButton?, _: Boolean -> showAgain = checkBox.isChecked }
            checkBox.text = Strings.translate("Remind Me Later")
        }
        builder.setCancelable(true)
        builder.setPositiveButton(Strings.translate("Next")) { _, _ -> openSettings() }
        // Back or outside-tap cancellation goes through cancel(), which dispatches CANCELLED.
        builder.setOnCancelListener { cancel() }
        val localDialog = builder.create()
        dialog = localDialog
        localDialog.show()
    }

    fun cancel() {
        writeLog("StoragePermissionWizard", "cancel")
        // The listener is removed first so that dialog.cancel below does not call back into cancel
        // and dispatch CANCELLED twice.
        dialog.setOnCancelListener(null)
        dialog.cancel()
        finish(WizardResult.CANCELLED)
    }

    fun start(mode: RestoreReason) {
        MiscHelper.flushCache()
        this.mode = mode
        writeLog("StoragePermissionWizard", "start: mode=$mode")
        val manager = AppServices.landscapeStorage
        // In debug mode the dialog is shown even when storage is available.
        if (!Config.debugMode && manager.isAvailable()) {
            writeLog("StoragePermissionWizard", "start: permissions already available")
            showAgain = false
            finish(WizardResult.OK)
        } else {
            showDialog()
        }
    }

    fun isShowAgain(): Boolean {
        return showAgain
    }

    /**
     * Handles the result of the storage access request started in [openSettings]; shows the dialog again unless a location was picked
     */
    private val resultListener: EventListener<ActivityResultController.ActivityResult> = object : EventListener<ActivityResultController.ActivityResult> {
        override fun onEvent(e: ActivityResultController.ActivityResult?) {
            // A failed or empty result reopens the dialog so the user can retry or cancel. The
            // listener stays registered for that retry.
            if (e == null || !e.success) {
                showDialog()
                return
            }
            val intent = e.data
            val uri = if (intent == null) null else intent.data
            if (uri == null) {
                showDialog()
                return
            }
            // The URI is stored as a string, and only then is showAgain cleared and OK dispatched.
            AppServices.landscapeStorage.initializeWithUri(uri.toString())
            showAgain = false
            finish(WizardResult.OK)
        }
    }

}
