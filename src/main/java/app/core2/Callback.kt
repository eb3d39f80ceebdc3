/*
 * A callback with no arguments; as a fun interface, lambdas convert to it.
 */
package app.core2

fun interface Callback {
    fun run()
}
