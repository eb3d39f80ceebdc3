/*
 * Adapts a Play Core AppUpdateInfo to the app's UpdateInfo interface by passing each query
 * straight to the wrapped object, which AppUpdateController.startUpdate unwraps again.
 */
package app.update

import app.appupdate.UpdateInfo
import com.google.android.play.core.appupdate.AppUpdateInfo

internal class NativeUpdateInfo(val info: AppUpdateInfo) : UpdateInfo {

    override fun isUpdateTypeAllowed(updateType: Int): Boolean {
        return info.isUpdateTypeAllowed(updateType)
    }

    override fun installStatus(): Int {
        return info.installStatus()
    }

    override fun updateAvailability(): Int {
        return info.updateAvailability()
    }

}
