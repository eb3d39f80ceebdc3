package coroutine

import app.core2.logException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The app-wide coroutine scope: a failing coroutine is logged and does not cancel its siblings.
 */
object AppCoroutines : CoroutineScope {
    /**
     * Logs what a coroutine throws, so that a failed load does not end the app.
     */
    val baseContext: CoroutineContext = CoroutineExceptionHandler { _, e -> logException(e) }

    override val coroutineContext: CoroutineContext = SupervisorJob() + baseContext
}
