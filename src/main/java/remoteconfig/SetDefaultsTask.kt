/*
 * Registers in-app Remote Config defaults from an XML resource. doRun returns once the
 * asynchronous call is started, and a failure goes only to ErrorReporter; it does not fail the
 * task.
 */
package remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import core.ErrorReporter
import app.core2.taskScheduler
import rs.lib.mp.task.CoroutineTask

class SetDefaultsTask(private val xmlResourceId: Int) : CoroutineTask(taskScheduler) {
    override fun doRun() {
        FirebaseRemoteConfig.getInstance().apply {
            setDefaultsAsync(xmlResourceId).addOnCompleteListener(::logIfFailed)
        }
    }

    private fun logIfFailed(task: Task<Void>) {
        if (!task.isSuccessful) {
            ErrorReporter.logException(IllegalStateException("Remote config fetch failed"))
        }
    }
}
