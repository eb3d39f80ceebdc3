package yo.host.worker

import androidx.core.content.ContextCompat
import app.core2.AppContext
import java.util.concurrent.Executor

/**
 * Where the workers' futures report back: the main thread, where the model and the notification
 * controllers live.
 */
object WorkerHost {
    @JvmStatic
    fun getExecutor(): Executor = ContextCompat.getMainExecutor(AppContext.application)
}
