package yo.host.worker

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * Makes the work manager ready for the app's workers; the library's own start-up initialiser is
 * not part of this build.
 */
class WorkerLauncher private constructor() {
    fun schedule(context: Context) {
        try {
            WorkManager.getInstance(context)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(context, Configuration.Builder().build())
        }
    }

    companion object {
        @JvmStatic
        val instance = WorkerLauncher()
    }
}
