package work

import android.content.Context
import androidx.work.WorkManager

/**
 * Cancels a notification check's queued work by its unique name.
 */
class UniqueWorkCanceller private constructor(private val workManager: WorkManager) {
    fun cancelWork(name: String) {
        workManager.cancelUniqueWork(name)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): UniqueWorkCanceller = UniqueWorkCanceller(WorkManager.getInstance(context))
    }
}
