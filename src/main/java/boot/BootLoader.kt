package boot

import android.content.Context
import app.core2.logInfo

/**
 * Debug start-up step: logs the process start.
 */
object BootLoader {
    @JvmStatic
    fun start(context: Context) {
        logInfo("BootLoader.start(), package=" + context.packageName)
    }
}
