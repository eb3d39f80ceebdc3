/*
 * Gives the main-thread coroutine context, read from Dispatchers.Main on each access.
 */
package app.core

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

object AppDispatchers {
    val main: CoroutineContext
        get() = Dispatchers.Main
}
