/*
 * Tracks the device location through Android's LocationManager and passes on only readings that
 * beat the last one. onStart registers one shared listener with the passive and network providers,
 * and with GPS when isGpsAllowed. onStop removes the listener, and a high-accuracy change
 * re-registers it while it is running. isUpdating guards the private start/stop pair, which throw
 * when called in the wrong state. Each incoming reading is checked by isBetterLocation against
 * lastLocation before it is dispatched. newTask builds a one-shot task that offers each provider's
 * last known location and then finishes.
 */
package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import app.core2.CrashReporter
import app.core2.logInfo
import app.task.LocationFix
import app.task.LocationMonitor
import app.task.OwnedTask
import app.time.DateTimeUtil
import i18n.Strings
import location.permission.LocationPermissions
import rs.lib.mp.RsError

class PureAndroidLocationMonitor(private val context: Context) : LocationMonitor() {
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var isUpdating = false

    @SuppressLint("MissingPermission")
    private fun stopLocationUpdates2() {
        logInfo("stopLocationUpdates()")
        // Callers must check isUpdating first, as restartLocationUpdates and onStop do.
        if (!isUpdating) throw IllegalStateException("location updates are not running")
        isUpdating = false
        locationManager.removeUpdates(locationListener)
    }

    private fun restartLocationUpdates() {
        // While stopped this does nothing, so a changed accuracy setting only takes effect on the
        // next start.
        if (!isUpdating) return
        stopLocationUpdates2()
        startLocationUpdates2()
    }

    override fun onPrepare() {
        // DO NOTHING
    }

    override fun onHighAccuracyChanged() {
        restartLocationUpdates()
    }

    override fun onStart() {
        startLocationUpdates2()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates2() {
        // Without permission the error is dispatched and isUpdating stays false, so a later onStop
        // does not try to remove the listener.
        if (!LocationPermissions.instance.hasLocationPermission()) {
            val error = RsError("error", Strings.translate("Permission required"))
            logInfo("startLocationUpdates(), error=${error}")
            dispatchError(error)
            return
        }

        if (isUpdating) throw IllegalStateException("location updates already running")

        // The flag is set before any provider is registered. If registration throws below, it
        // stays true, and onStop still calls removeUpdates.
        isUpdating = true
        // minimum time interval between location updates, in milliseconds
        var minTimeMillis = 1000L * 60L * 5 // 5 mins

        /* minimum distance between location updates, in meters
         * If the location has not changed more than this distance, listener will not be notified
         */
        var minDistanceMetres = 500f

        val criteria = Criteria()
        // With GPS allowed, the interval drops from 5 minutes to 5 seconds and the 500 m distance
        // is kept. The criteria accuracy only appears in the log and the crash report and is never
        // passed to requestLocationUpdates.
        if (isGpsAllowed()) {
            minTimeMillis = 1000L * 5          // 5 secs
            criteria.accuracy = Criteria.ACCURACY_FINE
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
        }

        // When LocationMonitor.enabled is set, both limits become zero, so every update from each
        // provider reaches the listener.
        if (LocationMonitor.enabled) {
            minTimeMillis = 0
            minDistanceMetres = 0f
        }

        logInfo("startLocationUpdates(), minTimeSec=${minTimeMillis / 1000}, minDistanceMeters=$minDistanceMetres, criteria.accuracy=${criteria.accuracy}")

        // All providers feed the same listener, so their readings are merged and filtered by
        // isBetterLocation.
        try {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, minTimeMillis, minDistanceMetres, locationListener
                )
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, minTimeMillis, minDistanceMetres, locationListener
                )
            }

            if (isGpsAllowed() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, minTimeMillis, minDistanceMetres, locationListener
                )
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught. It is recorded with the accuracy used, and
            // providers registered before the throw stay registered.
            CrashReporter.setInt("criteria.accuracy", criteria.accuracy)
            CrashReporter.recordException(e)
        }
    }

    override fun onStop() {
        if (isUpdating) stopLocationUpdates2()
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBest  The current Location fix, to which you want to compare the new one
     */
    fun isBetterLocation(location: LocationFix, currentBest: LocationFix?): Boolean {
        if (currentBest == null) {
            // A new location is always better than no location
            logInfo("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBest.time
        // Outside a 10 minute window, age alone decides. A reading 11 minutes newer wins however
        // inaccurate it is, and one 11 minutes older loses.
        val significantlyNewer = timeDelta > 1000L * 60L * 10    // new location is more than 10 minutes newer
        val significantlyOlder = timeDelta < -1000L * 60L * 10
        when {
            significantlyNewer -> {
                logInfo("significantlyNewer")
                return true
            }
            significantlyOlder -> {
                // The new location is a significantly older, therefore it's worse than we've got.
                logInfo("significantlyOlder")
                return false
            }
        }

        // Within the window, equal times count as not newer.
        val newer = timeDelta > 0L

        val accuracyDelta = location.accuracy - currentBest.accuracy
        // Below 500 m the reading counts as accurate, and all three accuracy flags are false. So
        // it wins exactly when it is newer.
        val accurate = location.accuracy < 500f // good accuracy
        val lessAccurate = !accurate && accuracyDelta > 0f
        val moreAccurate = !accurate && accuracyDelta < 0f
        val significantlyLessAccurate = !accurate && accuracyDelta > 200f

        // Example with inaccurate readings and a current one of 800 m: a new 700 m reading wins
        // even if it is older within the window. A 900 m reading 2 minutes newer (delta 100) wins
        // only from the same provider. At 1100 m (delta 300) it loses.
        when {
            moreAccurate -> {
                logInfo("moreAccurate")
                return true
            }
            newer && !lessAccurate -> {
                logInfo("newer and NOT lessAccurate")
                return true
            }
            newer && !significantlyLessAccurate && location.native.provider == currentBest.native.provider -> {
                logInfo("newer and NOT significantlyLessAccurate and sameProvider")
                return true
            }
            else -> {
                logInfo("else")
                return false
            }
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            logInfo("onLocationChanged() (${location.latitude}, ${location.longitude}, acc=${location.accuracy}, provider=${location.provider}, time=${DateTimeUtil.toDisplayString(location.time)})")
            val newFix = LocationFix(location)
            // lastLocation comes from LocationMonitor. While it is null, every reading passes.
            if (!isBetterLocation(newFix, lastLocation)) {
                logInfo("NOT better location")
                return
            }
            dispatchLocation(newFix)
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            logInfo("PureAndroidLocationMonitor.onStatusChanged(), provider=${provider}, status=${status}")
        }
    }

    /**
     * Each call makes a new task. It finishes with an error if permission is missing, and
     * otherwise calls done after one offer per provider.
     */
    override fun newTask() = object : OwnedTask() {
        @SuppressLint("MissingPermission")
        override fun doStart() {
            if (!LocationPermissions.instance.hasLocationPermission()) {
                errorFinish(RsError("error", Strings.translate("Permission required")))
                return
            }

            val providers = ArrayList<String>()
            providers.clear()

            providers.add(LocationManager.PASSIVE_PROVIDER)

            providers.add(LocationManager.NETWORK_PROVIDER)

            if (isGpsAllowed()) {
                providers.add(LocationManager.GPS_PROVIDER)
            }

            // Comparing against a null best always succeeds, so every non-null last known location
            // is offered. A provider that returns no location offers null.
            providers.forEach {
                var newFix: LocationFix? = null
                val location = locationManager.getLastKnownLocation(it)
                if (location != null) {
                    val fix = LocationFix(location)
                    val newBest = isBetterLocation(fix, null)
                    if (newBest) newFix = fix
                }
                offerLocation(newFix)
            }

            done()
        }
    }
}
