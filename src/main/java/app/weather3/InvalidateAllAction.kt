/*
 * Calls prepareInvalidate on the light before calling invalidateAll.
 */
package app.weather3

internal class InvalidateAllAction(private val light: Light) : () -> Unit {
    override fun invoke() {
        light.prepareInvalidate()
        light.invalidateAll()
    }
}
