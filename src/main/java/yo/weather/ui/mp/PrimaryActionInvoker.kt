/*
 * Function object that runs the alert's primary action when invoked, doing nothing if none is set.
 */
package yo.weather.ui.mp

import app.state3.AlertInfo

internal class PrimaryActionInvoker(private val alertInfo: AlertInfo) : () -> Unit {
    override fun invoke() {
        alertInfo.primaryAction?.invoke()
    }
}
