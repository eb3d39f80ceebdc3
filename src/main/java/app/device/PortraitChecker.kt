/*
 * Reports whether the device is in portrait orientation, read from the context's current resources
 * configuration.
 */
package app.device

import android.content.Context
import android.content.res.Configuration
import app.activity2.PermissionState

class PortraitChecker(private val context: Context): PermissionState() {
    override fun isPortrait(): Boolean {
        return this.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

}
