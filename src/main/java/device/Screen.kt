/*
 * Reports the system display density, pixels per density-independent pixel, read on each access.
 */
package device

import android.content.res.Resources

object Screen {
    val density: Float
        get() = Resources.getSystem().displayMetrics.density
}
