/*
 * Drives an in-app update through a Play Core AppUpdateManager created from the system context.
 * startUpdate registers one shared install-state listener and then launches the flow, and every
 * status reported to that listener goes on to statusCallback. The listener is removed by cancel,
 * by stopListening, or when the launch throws. createInfoRequest passes this controller to
 * UpdateInfoRequest, which reads update info from the same manager.
 */
package app.update

import android.app.Activity
import android.content.IntentSender
import app.appupdate.BaseRequest
import app.appupdate.BaseUpdateController
import app.appupdate.UpdateInfo
import app.core2.CrashReporter
import log.Logger
import app.system.RsSystemContext
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

internal class AppUpdateController : BaseUpdateController() {
    val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(RsSystemContext.geti().context)

    private val installStateListener = InstallStateUpdatedListener { state -> onInstallStateUpdated(state) }

    private fun onInstallStateUpdated(state: InstallState) {
        val status = state.installStatus()
        Logger.log("AppUpdateController.onStateUpdate(), state.status=$status")
        statusCallback.onStatus(status)
    }

    override fun startUpdate(info: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
        // The listener is attached before the launch, and the catch below detaches it again so
        // that a failed launch leaves nothing registered.
        appUpdateManager.registerListener(installStateListener)
        try {
            // The cast requires info to have come from UpdateInfoRequest. Any other UpdateInfo
            // throws ClassCastException, which this catch does not handle.
            appUpdateManager.startUpdateFlowForResult((info as NativeUpdateInfo).info, updateType, activity, requestCode)
        } catch (e: IntentSender.SendIntentException) {
            Logger.log("Exception...\n$e")
            CrashReporter.recordException(e)
            appUpdateManager.unregisterListener(installStateListener)
        }
    }

    override fun cancel() {
        // Reports the fixed status 20 to statusCallback, then detaches, so later install states
        // are no longer forwarded.
        statusCallback.onStatus(20)
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    override fun stopListening() {
        appUpdateManager.unregisterListener(installStateListener)
    }

    override fun createInfoRequest(): BaseRequest {
        return UpdateInfoRequest(this)
    }
}
