package yo.host.worker

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.function.Supplier

/**
 * Where workers run their future listeners: the main thread, where the model lives.
 */
object WorkerExecutors {
    private val mainExecutor: Executor by lazy {
        val handler = Handler(Looper.getMainLooper())
        Executor { handler.post(it) }
    }

    @JvmField
    val executor: Supplier<Executor> = Supplier { mainExecutor }
}
