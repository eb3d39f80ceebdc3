package rs.lib.mp.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
