/*
 * Runs the same two calls, prepareInvalidate and then invalidateAll.
 */
package app.weather3

internal class InvalidateAllRetryAction(private val light: Light) : () -> Unit {
    override fun invoke() {
        light.prepareInvalidate()
        light.invalidateAll()
    }
}
