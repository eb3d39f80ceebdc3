package app.core2

/**
 * A callback without arguments, like Runnable.
 */
fun interface Callback2 {
    fun run()
}
