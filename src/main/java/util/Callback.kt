package util

/**
 * Receives one item at a time, as a list is walked.
 */
fun interface Callback<T> {
    fun call(item: T)
}
