package app.appupdate

import android.app.Activity

/**
 * In-app update flow of a store; install status changes go to statusCallback.
 */
abstract class BaseUpdateController {
    fun interface StatusCallback {
        fun onStatus(status: Int)
    }

    var statusCallback = StatusCallback { }

    abstract fun createInfoRequest(): BaseRequest

    abstract fun startUpdate(info: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int)

    abstract fun cancel()

    abstract fun completeUpdate()

    abstract fun stopListening()
}
