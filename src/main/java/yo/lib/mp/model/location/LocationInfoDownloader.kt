package yo.lib.mp.model.location

import app.task.LocationFix

/**
 * Downloads the location info for a geo-location fix; the host supplies the way it is done.
 */
abstract class LocationInfoDownloader {
    abstract fun download(fix: LocationFix, isBackground: Boolean)

    abstract fun isPending(): Boolean

    /**
     * The fix being downloaded, null when nothing is pending.
     */
    abstract fun getPendingLocation(): LocationFix?

    abstract fun cancel()

    open fun dispose() {
        cancel()
    }
}
