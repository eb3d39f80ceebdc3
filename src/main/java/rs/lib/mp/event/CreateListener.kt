package rs.lib.mp.event

/** A listener that runs the given function with each value. */
fun <T> createListener(f: (T) -> Unit): EventListener<T> = toListener(f)
