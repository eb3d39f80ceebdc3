package rs.lib.mp.event

/**
 * Makes listeners from lambdas for Kotlin callers that name the factory (EventListeners.create).
 */
object EventListeners {
    fun <T> create(lambda: (T?) -> Unit): EventListener<T> = toListener<T> { lambda(it) }
}
