package app.window

/**
 * Hands an int back to the one who asked for it (e.g. a chosen parallax quality).
 */
fun interface IntCallback {
    fun call(value: Int)
}
