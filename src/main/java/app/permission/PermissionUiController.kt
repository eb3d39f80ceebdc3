package app.permission

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.activity2.PermissionCallback
import app.core2.Analytics
import log.Logger
import app.util3.ArrayUtils

class PermissionUiController {
    private var _fragment: Fragment? = null
    private var _activity: Activity? = null

    /**
     * Callbacks registered per request code, used when no request-specific callback is pending
     */
    private val defaultCallbacks = SparseArray<PermissionCallback>()

    /**
     * Callbacks of requests made via [requestPermissionsWithCallback]
     */
    private var pendingCallbacks = SparseArray<PermissionCallback>()

    constructor(fragment: Fragment) {
        this._fragment = fragment
    }

    constructor(activity: Activity) {
        this._activity = activity
    }

    /**
     * Resets the controller to the initial state
     */
    fun clear() {
        _fragment = null
        _activity = null
        pendingCallbacks.clear()
        defaultCallbacks.clear()
    }

    /**
     * Processes permissions result form Activity
     */
    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Logger.info(TAG, "onRequestPermissionsResult: code=%d", requestCode)
        if (permissions.isNotEmpty()) {
            var locationPermissionRequested = false
            var locationPermissionGranted = false

            for ((index, permission) in permissions.withIndex()) {
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION || permission == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    locationPermissionRequested = true
                    // Location counts as granted if any requested location permission is granted;
                    // for example fine denied and coarse granted still logs "allowed".
                    locationPermissionGranted = locationPermissionGranted || (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                }
            }

            if (locationPermissionRequested) {
                Analytics.sendEvent(if (locationPermissionGranted) "geo_location_access_allowed" else "geo_location_access_denied", null)
            }
        }
        val defaultCallback = defaultCallbacks.get(requestCode)
        var resultCallback = pendingCallbacks.get(requestCode)
        // A result for a code with neither a pending nor a default callback throws
        // IllegalStateException instead of being dropped.
        check(!(resultCallback == null && defaultCallback == null)) { "callback not found for code, requestCode=$requestCode" }
        // A request-specific callback is used once and removed, while a default callback stays
        // registered for later results.
        if (resultCallback != null) {
            pendingCallbacks.remove(requestCode)
        } else {
            resultCallback = defaultCallback
        }
        resultCallback!!.onResults(grantResults)
    }

    /**
     * Registers a response callback for the specific code
     */
    fun setDefaultCallback(requestCode: Int, callback: PermissionCallback) {
        // Each code may own either a default callback or a pending one, never both, and a default
        // may be set only once.
        require(defaultCallbacks.get(requestCode) == null) { "Default callback already registered for $requestCode" }
        require(pendingCallbacks.get(requestCode) == null) { "Callback already registered for $requestCode" }
        defaultCallbacks.put(requestCode, callback)
    }

    /**
     * Associates the callback to the specific request
     */
    private fun registerCallback(requestCode: Int, callback: PermissionCallback) {
        // Only one request per code may wait for a result at a time; a second request before the
        // result throws.
        check(!hasPendingCallback(requestCode)) { "Permission is already being requested on this code, requestCode=$requestCode" }
        pendingCallbacks.put(requestCode, callback)
    }

    /**
     * Requests permissions on the new code, using the default callback of the specific code
     */
    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        Logger.info(TAG, "requestPermissions: code=%d, perm=%s", requestCode, ArrayUtils.format(permissions))
        // Throws when no default callback is registered, so setDefaultCallback must be called for
        // this code first.
        val callback = defaultCallbacks.get(requestCode)
            ?: throw IllegalStateException("No default callback for request code $requestCode")
        requestPermissionsWithCallback(requestCode, permissions, callback)
    }

    /**
     * Request permissions on the new code with specified callback. If permissions are already available for the code the callback will be called right away,
     * otherwise the request is passed to the fragment or activity
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun requestPermissionsWithCallback(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        Logger.info(TAG, "requestPermissions: code=%d, perm=%s", requestCode, ArrayUtils.format(permissions))
        val results = IntArray(permissions.size)
        // Below API 23 permissions are granted at install time, so every entry is reported granted
        // at once without asking.
        if (Build.VERSION.SDK_INT < 23) {
            for (i in permissions.indices) {
                results[i] = PackageManager.PERMISSION_GRANTED
            }
            callback.onResults(results)
            return
        }
        var granted = true
        var i = 0
        val n = permissions.size
        while (i < n) {
            val permission = permissions[i]
            results[i] = ContextCompat.checkSelfPermission(activity, permission)
            granted = granted and (results[i] == PackageManager.PERMISSION_GRANTED)
            i++
        }
        // The callback fires right away only when every permission is already granted; one missing
        // permission sends the whole array to the system dialog.
        if (granted) {
            callback.onResults(results)
            return
        }
        val storedCallback = defaultCallbacks.get(requestCode)
        // Requests using the code's default callback skip registration, since onPermissionsResult
        // falls back to the default callback for them.
        if (storedCallback !== callback) registerCallback(requestCode, callback)
        // Both hosts are checked, but each constructor sets only one of them, so exactly one
        // request is sent.
        if (_fragment != null) {
            _fragment!!.requestPermissions(permissions, requestCode)
        }
        if (_activity != null) {
            _activity!!.requestPermissions(permissions, requestCode)
        }
    }

    val activity: Activity
        get() {
            // A fragment host must be attached, since requireActivity throws otherwise.
            return _activity ?: checkNotNull(_fragment?.requireActivity())
        }

    /**
     * Returns `true` on codes having associated default callback
     */
    fun hasDefaultCallback(requestCode: Int): Boolean {
        return defaultCallbacks.get(requestCode) != null
    }

    /**
     * Returns `true` on codes having associated pendings callback
     */
    fun hasPendingCallback(requestCode: Int): Boolean {
        return pendingCallbacks.get(requestCode) != null
    }

    companion object {
        private const val TAG = "PermissionUiController"
    }
}
