package notify

import androidx.work.ListenableWorker
import java.util.concurrent.Future

/**
 * Reads the result of a worker's finished future; null when it was cancelled or failed.
 */
object NotifyHelper {
    @JvmStatic
    fun getResult(future: Future<ListenableWorker.Result>): ListenableWorker.Result? {
        return try {
            future.get()
        } catch (e: Exception) {
            null
        }
    }
}
