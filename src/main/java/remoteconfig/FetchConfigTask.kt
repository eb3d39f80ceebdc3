/*
 * Fetches Firebase Remote Config with the given cache expiration. It finishes through done() on
 * success, or logs and calls errorFinish on failure. Fetched values do not take effect until
 * activate is called.
 */
package remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import log.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2

class FetchConfigTask(private val cacheExpiration: Long) : Task2() {
    override fun doStart() {
        FirebaseRemoteConfig.getInstance().apply {
            fetch(cacheExpiration).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Logger.logError("Remote config download failed")
                    errorFinish(RsError("error", "Error"))
                    return@addOnCompleteListener
                }
                done()
            }
        }
    }
}
