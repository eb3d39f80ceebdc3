/*
 * Wraps a (T) -> Unit lambda in a new EventListener whose onEvent calls it; the extension form
 * delegates here.
 */
package rs.lib.mp.event

fun <T> toListener(lambda: (T) -> Unit) : EventListener<T> {
    return object : EventListener<T> {
        override fun onEvent(event: T) {
            lambda(event)
        }
    }
}

@JvmName("lambdaToListener")
fun <T> ((T) -> Unit).toListener(): EventListener<T> = toListener(this)
