/*
 * Gives dialog fragments a readiness check against their host. When the hosting activity is a
 * HostActivity whose async resources are not ready, onCreateDialog returns the default dialog and
 * onStart dismisses it; otherwise subclasses build the real dialog through onCreateReadyDialog.
 */
package app.activity

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import log.Logger

abstract class BaseDialogFragment : DialogFragment() {
    private val logTag: String

    init {
        logTag = this.javaClass.simpleName
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If the activity is not ready return stub dialog
        val activityReady = activityReady
        Logger.logTagged(logTag, "onCreateDialog: ready=$activityReady")
        return if (!activityReady) super.onCreateDialog(savedInstanceState) else onCreateReadyDialog(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        if (!activityReady) {
            this.dismiss()
        }
    }

    private val activityReady: Boolean
        private get() {
            // No attached activity counts as not ready, and any host other than HostActivity
            // counts as ready.
            val activity = activity ?: return false
            return if (activity is HostActivity<*>) {
                activity.isAsyncReady()
            } else {
                true
            }
        }

    protected abstract fun onCreateReadyDialog(savedInstanceState: Bundle?): Dialog
}
