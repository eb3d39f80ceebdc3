package download

import app.task.LocationFix
import yo.host.work.DownloadGeoLocationInfoWorker
import yo.lib.mp.model.location.LocationInfoDownloader

/**
 * Downloads the location info for a geo-location fix in the background, through the
 * geo-location-info worker; one download is pending at a time.
 */
class HostLocationInfoDownloader : LocationInfoDownloader() {
    private var pendingLocation: LocationFix? = null

    override fun download(fix: LocationFix, isBackground: Boolean) {
        pendingLocation = fix
        DownloadGeoLocationInfoWorker.schedule(fix.latitude, fix.longitude, fix.altitude, fix.accuracy, "geoMonitor")
    }

    override fun isPending(): Boolean = pendingLocation != null && DownloadGeoLocationInfoWorker.isScheduled()

    override fun getPendingLocation(): LocationFix? = if (isPending()) pendingLocation else null

    override fun cancel() {
        if (pendingLocation == null) return
        pendingLocation = null
        DownloadGeoLocationInfoWorker.cancel()
    }
}
