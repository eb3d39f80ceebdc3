package app.location.onboarding

import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import app.activity.BaseFragment
import app.activity.HostActivity
import log.Logger
import core.AppHolder
import app.core.AppHost
import app.event.Signal
import app.util2.MiscHelper
import app.activity2.PermissionCallback
import app.core2.getWorkerThread
import platform.Platform
import app.util3.Utils
import java.util.Objects
import location.permission.LocationPermissions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import yo.activity.MainActivity
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager

/**
 * Manage location onboarding task:
 * 1. Ask to explain the needs and show permission dialog
 * 2. Start both ip and geo location detection tasks
 * 3. Show loading fragment till geo location is detected OR ip location is detected and Android permission is denied
 * 4. If Android permission is granted and geo location is detected add it to location manager list and return with OK
 * 5. If Android permission is denied and ip location is detected ask user to confirm our ip location guess
 * 6.1. If user confirms ip geo location we add it as first auto detected location
 * 6.2. If user denies ip geo location the onboarding completes.
 * 7. If ip geo detection task has finished without success the onboarding completes when no geo location is to expect
 */
class LocationOnboardingController(private val activity: HostActivity<Fragment>) {
    /**
     * Dispatched once the onboarding completes; the controller sets completed before dispatching,
     * so listeners can read isCompleted().
     */
    val resultSignal = Signal<Boolean>()
    private var started = false
    private var completed = false
    private var geoTask: GeoLocationRequestTask? = null

    /**
     * The system geo-location.
     */
    private var geoLocationInfo: LocationInfo? = null

    private var geoPermissionDenied = false
    private var ipTask: Task2? = null

    /**
     * Location derived from the user IP address.
     */
    private var ipLocationInfo: LocationInfo? = null

    /**
     * Guards against a second permission dialog while one is open; the permission callback resets
     * it.
     */
    private var permissionRequested = false
    private val locationManager: LocationManager
    private val context: Context

    init {
        locationManager = AppHost.instance.model.locationManager
        context = AppHolder.instance.context
    }

    fun start() {
        Logger.i(LOG_TAG, "start")
        // start() may run only once, because a second call would start duplicate detection tasks.
        Utils.failIfTrue(started, "Already started")
        MiscHelper.flushCache()
        if (Platform.FeatureFlags.isGeoLocationSupported) {
            // Geo detection starts at once only if permission was already granted; otherwise it
            // waits for the permission dialog result.
            if (hasLocationPermission()) {
                locationManager.setGeoLocationEnabled(true);
                startGeoLocationDetection()
            }
        } else {
            // Without geo support no system location can come, so the flow acts as if permission
            // were denied and goes by the IP location alone.
            geoPermissionDenied = true
        }
        val locationInfo = locationManager.ipLocationInfo
        // A cached IP location avoids a network round trip; its id must be set, or checkNotNull
        // throws.
        if (locationInfo == null) {
            startIpLocationDetection()
        } else {
            ipLocationInfo = LocationInfoCollection.get(checkNotNull(locationInfo.locationId))
        }
        // Set last, so an IP task that finishes during start() sees isStarted() false and defers
        // its callback.
        started = true
    }

    fun stop() {
        // Listeners go first so that cancelling the tasks cannot dispatch a late result.
        resultSignal.removeAll()
        ipTask?.let { task ->
            task.cancel()
            task.onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
    }

    fun createFragment(): Fragment {
        // Below API 23 permissions are granted at install time, so there is no explanation page
        // and the flow starts on the loading page. The same holds when the permission is already
        // granted or geo location is not supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Platform.FeatureFlags.isGeoLocationSupported
            || hasLocationPermission()
        ) {
            return LoadingFragment()
        }
        return LocationPermissionFragment()
    }

    /**
     * Called when user pressed back button.
     * Instead of closing the activity we skip to the next step.
     *
     * @return whether the event was consumed.
     */
    fun onBackPressed(): Boolean {
        if (!started) return false
        if (completed) return false
        // The cast assumes that every fragment shown during onboarding is a BaseFragment.
        val f = activity.getFragment() as BaseFragment
        Logger.i(LOG_TAG, "onBackPressed: " + f.fragmentName)

        if (f is LocationPermissionFragment) {
            onExplanationNext()
        } else if (f is LocationConfirmationFragment) {
            onConfirmationNo()
        } else if (f is LoadingFragment) {
            // On the loading page back skips to the IP guess if one is known; otherwise onboarding
            // ends with no location.
            if (ipLocationInfo != null) {
                continueWithIpLocation()
            } else {
                complete()
            }
        }

        // Back is always consumed while onboarding runs, so the activity never closes in the
        // middle of it.
        return true
    }

    /**
     * User pressed Ok button on confirmation page.
     */
    fun onConfirmationYes() {
        Logger.i(LOG_TAG, "onConfirmationOk")
        val ipInfo = ipLocationInfo
        if (ipInfo != null) {
            // Turning geo location off keeps later geo detection from replacing the location the
            // user has just confirmed.
            locationManager.setGeoLocationEnabled(false)
            locationManager.addFirstAutoDetectedLocation(ipInfo)
            locationManager.apply()
        }
        complete()
    }

    /**
     * User pressed No button on confirmation page.
     */
    fun onConfirmationNo() {
        Logger.i(LOG_TAG, "onConfirmationNoK")
        complete()
    }

    /**
     * User pressed Next button on the location permission page.
     */
    fun onExplanationNext() {
        Logger.i(LOG_TAG, "onExplanationNext")
        if (permissionRequested) {
            return
        }
        permissionRequested = true
        requestLocationPermission()
    }

    /**
     * Called when Android dialog for the location permission closes.
     */
    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        Logger.i(
            LOG_TAG,
            "onGeoLocationPermissionResult: result=" + grantResults.joinToString(", ")
        )
        // A denied permission falls back to the IP location; a granted one shows loading until the
        // geo task finishes.
        if (!LocationPermissions.isGranted(grantResults)) {
            onGeoLocationPermissionDenied()
            return
        }

        showLoadingFragment()
        locationManager.setGeoLocationEnabled(true);
        locationManager.apply()
        startGeoLocationDetection()
    }

    /**
     * @return IP location info if detected.
     */
    fun getIpLocationInfo(): LocationInfo? {
        return ipLocationInfo
    }

    fun isCompleted(): Boolean {
        return completed
    }

    fun isStarted(): Boolean {
        return started
    }

    private fun hasLocationPermission(): Boolean {
        return LocationPermissions.instance.hasLocationPermission()
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(LocationConfirmationFragment())
    }

    private fun showFragment(fragment: BaseFragment) {
        Logger.i(LOG_TAG, "showOnboardingFragment: " + fragment.fragmentName)
        activity.replaceFragmentAnimated(fragment)
    }

    private fun startGeoLocationDetection() {
        Logger.i(LOG_TAG, "startGeoLocationDetection");
        // Only one geo task may run; onGeoLocationTaskFinished and cancelGeoLocationTask clear the
        // field.
        Utils.failIfNotNull(geoTask, "GeoTask allready initialized");
        val monitor = locationManager.geoLocationMonitor;
        monitor.requestHighAccuracy();
        val task = GeoLocationRequestTask(monitor);
        task.fastDetection = true;
        // A short timeout with fast detection keeps the loading page brief; on timeout the flow
        // falls back to the IP location.
        task.timeoutMs = 5000L;
        geoTask = task;
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                notifyGeoTaskFinished(this@LocationOnboardingController, task);
                // High accuracy was requested above and is released on every finish, including
                // cancel, so the monitor is not left in high-accuracy mode.
                monitor.releaseHighAccuracy();
            }
        })
        getWorkerThread().post { task.start(); }
    }

    private fun startIpLocationDetection() {
        Logger.i(LOG_TAG, "startIpLocationDetection");
        val task = locationManager.startIpLocationDetectTask();
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                // Finishing during start() (cached or synchronous result) is posted to the worker
                // thread so it runs after started is set.
                if (!isStarted()) {
                    getWorkerThread().post {
                        notifyIpTaskFinished(this@LocationOnboardingController, task);
                    }
                    return
                }
                notifyIpTaskFinished(this@LocationOnboardingController, task);
            }
        })
        ipTask = task;
    }

    private fun cancelGeoLocationTask() {
        geoTask?.let {
            Logger.i(LOG_TAG, "cancelGeoLocationTask");
            it.cancel();
            it.onFinishSignal.removeAll()
            geoTask = null
        }
    }

    private fun continueWithIpLocation() {
        Logger.i(LOG_TAG, "continueWithIpLocation")
        cancelGeoLocationTask()
        // A known IP location goes straight to confirmation; an unfinished IP task keeps the
        // loading page shown; a finished one with no result completes.
        if (ipLocationInfo != null) {
            showConfirmationFragment()
            return
        }
        // With no IP task there is nothing more to wait for, and the current page stays.
        val task = ipTask ?: return
        if (task.isFinished) {
            complete()
            return
        }
        showLoadingFragment()
    }

    /**
     * Onboarding completed.
     */
    private fun complete() {
        completed = true
        resultSignal.dispatch()
    }

    /**
     * Completes the onboarding if no system geo location is to expect.
     */
    private fun finishIfNoGeoLocation() {
        // Completes only once geo is ruled out, whether denied, failed or unsupported, and no geo
        // location was found.
        if (!geoPermissionDenied) return
        val info = geoLocationInfo
        if (info != null) return
        complete()
    }

    private fun onGeoLocationPermissionDenied() {
        Logger.i(LOG_TAG, "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null;
        // After a geo attempt no system location is to expect any more, so a later IP result goes
        // straight to confirmation.
        geoPermissionDenied = true;
        Logger.i(
            LOG_TAG, "onGeoLocationTaskFinished: cancelled=" + task.isCancelled
                    + ", success=" + task.isSuccess
        )
        // A cancelled task means the flow has moved on, whether by stop or by switching to the IP
        // location, so nothing more is done.
        if (task.isCancelled) return
        if (!task.isSuccess) {
            continueWithIpLocation();
            return
        }
        val locationInfo = Objects.requireNonNull<LocationInfo>(task.locationInfo, "locationInfo is null")
        geoLocationInfo = locationInfo;
        Logger.i(LOG_TAG, "onGeoLocationTaskFinished: locationId=" + locationInfo.id);
        // A detected geo location is added without asking, unlike the IP guess, which needs the
        // user's confirmation.
        locationManager.addFirstAutoDetectedLocation(locationInfo);
        locationManager.apply();
        complete();
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        Logger.i(
            LOG_TAG, "onIpLocationTaskFinished: cancelled=" + task.isCancelled
                    + ", success=" + task.isSuccess
        )
        // Failure does not end onboarding while a geo location may still come;
        // finishIfNoGeoLocation checks that.
        if (task.isCancelled) return
        if (!task.isSuccess || task.info == null) {
            finishIfNoGeoLocation()
            return
        }
        val info = task.info ?: return
        ipLocationInfo = info
        Logger.infoFormat(
            LOG_TAG, "onIpLocationDetected: %s",
            info.id
        )
        continueIfNoGeoLocation() // after we know ip location if geo location is not available or denied we show ip location confirmation dialog
    }

    private fun continueIfNoGeoLocation() {
        if (!geoPermissionDenied) return
        val info = geoLocationInfo
        if (info != null) return
        continueWithIpLocation()
    }

    private fun requestLocationPermission() {
        val mainActivity = activity as MainActivity
        mainActivity.permissionHelper.requestPermissionsWithCallback(
            22,
            LocationPermissions.getRequiredPermissions(),
            object : PermissionCallback {
                override fun onResults(grantResults: IntArray) {
                    permissionRequested = false
                    val length = grantResults.size
                    // An empty result means the dialog was dismissed without an answer; the flow
                    // stays on the current page so Next can ask again.
                    if (length == 0) {
                        return
                    }
                    onGeoLocationPermissionResult(grantResults)
                }
            }
        )
    }

    companion object {
        private const val LOG_TAG = "LocationOnboardingController"

        private fun notifyGeoTaskFinished(controller: LocationOnboardingController, value: GeoLocationRequestTask) {
            controller.onGeoLocationTaskFinished(value)
        }

        private fun notifyIpTaskFinished(controller: LocationOnboardingController, value: LocationInfoDownloadTask) {
            controller.onIpLocationTaskFinished(value)
        }
    }
}
