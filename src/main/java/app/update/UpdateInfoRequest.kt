/*
 * Fetches update info asynchronously from the controller's AppUpdateManager when started. On
 * success it stores the result wrapped in NativeUpdateInfo and calls done(). On failure it
 * finishes with a generic localized error and drops the exception.
 */
package app.update

import app.appupdate.BaseRequest
import i18n.Strings
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.gms.tasks.Task
import rs.lib.mp.RsError

internal class UpdateInfoRequest(private val appUpdate: AppUpdateController) : BaseRequest() {

    private fun onInfoSuccess(nativeInfo: AppUpdateInfo) {
        setInfo(NativeUpdateInfo(nativeInfo))
        done()
    }

    private fun onInfoFailure(e: Exception) {
        errorFinish(RsError("error", Strings.getString("Error")))
    }

    override fun doStart() {
        val appUpdateInfo: Task<AppUpdateInfo> = appUpdate.appUpdateManager.appUpdateInfo
        appUpdateInfo.addOnSuccessListener { onInfoSuccess(it) }
        appUpdateInfo.addOnFailureListener { onInfoFailure(it) }
    }

}
