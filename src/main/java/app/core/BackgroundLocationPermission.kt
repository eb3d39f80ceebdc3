/*
 * Runs a dialog-driven flow that obtains background location access and reports one integer
 * outcome through resultEvent. requestBackgroundLocation picks a path by API level: on API 30 and
 * up it may show showAllowDialog for foreground location and then showEnableInSettingsDialog for
 * background access; below that it shows showRationale and then the system permission request.
 * Every dialog path ends in complete, which stores the code and dispatches the signal: 1 means
 * background access is held, 2 follows Skip or a denial, and 3 follows a cancel, an empty result
 * or a settings redirect. promptShown and rememberChoice carry state between the dialogs and the
 * caller.
 */
package app.core

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.activity2.PermissionCallback
import app.core2.AppContext
import app.event.Signal
import i18n.Strings
import app.permission.PermissionUiController
import platform.Platform
import app.util5.PermissionUtils
import app.util4.DeviceUtils
import location.permission.LocationPermissions
import yo.app.R
import yo.lib.mp.model.YoModel

class BackgroundLocationPermission(
    private val permissionController: PermissionUiController,
    private val requestCode: Int
) {
    private var done = false
    /**
     * Dispatched with no payload by complete; listeners read resultCode after it fires.
     */
    val resultEvent = Signal<Any?>()
    var resultCode = 0
        private set
    /**
     * When true, the rationale and settings dialogs show a pre-checked checkbox whose state feeds
     * rememberChoice.
     */
    var showCheckbox = false

    var appName: String? = null
    private var promptShown = false
    fun reset() {
    }

    /**
     * Single exit point of the flow; each result path calls it once, so listeners should read
     * resultCode only after resultEvent fires.
     */
    private fun complete(result: Int) {
        done = true
        resultCode = result
        resultEvent.dispatch()
    }

    @TargetApi(Build.VERSION_CODES.Q)
    fun requestBackgroundLocation() {
        // On API 30 and up, foreground location must be held before background access can be
        // requested, so a missing foreground grant goes to the allow dialog first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!LocationPermissions.hasLocationPermission()) {
                showAllowDialog(hostActivity)
                return
            }
            if (PermissionUtils.hasPermission(hostActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                complete(1)
                return
            }
            showEnableInSettingsDialog(hostActivity)
            return
        }

        // Below API 30, an existing background grant ends the flow at once; otherwise the
        // rationale dialog leads to a combined permission request.
        if (PermissionUtils.hasPermission(hostActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            complete(1)
            return
        }
        val permissions = LocationPermissions.requiredPermissions
        showRationale(permissions, object : PermissionCallback {
            override fun onResults(grantedArray: IntArray) {
                // An empty result array means the request ended without a user decision, and it is
                // reported as 2.
                if (grantedArray.isEmpty()) {
                    return complete(2)
                }
                // The background permission is checked as the last entry of the result array,
                // where 0 equals PackageManager.PERMISSION_GRANTED. The geolocation flag is
                // updated only when no fixed home location is set.
                if (LocationPermissions.isGranted(grantedArray) && grantedArray[grantedArray.size - 1] == 0) {
                    val locationManager = AppHost.getInstance().model.locationManager
                    if (!locationManager.isFixedHomeDefined()) {
                        locationManager.setGeoLocationEnabled(Platform.isLocationEnabled() && LocationPermissions.hasLocationPermission())
                    }
                    complete(1)
                    return
                }
                showEnableInSettingsDialog(hostActivity)
            }
        })
    }

    @TargetApi(Build.VERSION_CODES.R)
    private fun showAllowDialog(activity: Activity) {
        val title = Strings.get("Location permission required")
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Strings.get("Allow YoWindow to access your location"))
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setNegativeButton(Strings.get("Skip")) { _, _ -> complete(2) }
        val next = Strings.get("Next")
        // On API 31 and above, fine and coarse location are requested together, so the user may
        // grant only approximate location.
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        builder.setPositiveButton(next) { dialog: DialogInterface?, which: Int ->
            permissionController.requestPermissionsWithCallback(requestCode, permissions, object : PermissionCallback {
                override fun onResults(grantedArray: IntArray) {
                    // The geolocation flag is refreshed before the results are examined, so it
                    // reflects the new grant state even on denial.
                    val locationManager = AppHost.getInstance().model.locationManager
                    if (!locationManager.isFixedHomeDefined()) {
                        locationManager.setGeoLocationEnabled(Platform.isLocationEnabled() && LocationPermissions.hasLocationPermission())
                    }

                    if (grantedArray.isEmpty()) {
                        complete(3)
                        return
                    }
                    // Reports 2 only when every requested permission is denied. For example,
                    // [DENIED, GRANTED] (coarse granted only) passes this check and moves on to
                    // the background step.
                    if (grantedArray.size == 1 && grantedArray[0] == PackageManager.PERMISSION_DENIED ||
                        grantedArray.size == 2 && grantedArray[0] == PackageManager.PERMISSION_DENIED && grantedArray[1] == PackageManager.PERMISSION_DENIED
                    ) {
                        return complete(2)
                    }
                    // Drops the appName prefix from the next dialog's message, because this dialog
                    // already introduced the request.
                    promptShown = true
                    showEnableInSettingsDialog(activity)
                }
            })
        }
        builder.setOnCancelListener {
            complete(3)
        }
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    private val hostActivity: Activity
        get() = permissionController.activity

    /**
     * The callback runs only after the user presses Next; cancelling the dialog completes with 3
     * and makes no request.
     */
    private fun showRationale(permissions: Array<String>, callback: PermissionCallback) {
        val view: View = View.inflate(hostActivity, R.layout.alert_background_location, null)
        val builder: AlertDialog.Builder = AlertDialog.Builder(hostActivity)
        val title: String = Strings.get("Location permission required")
        builder.setMessage(appName + " " + Strings.get("To grant location access, choose \"Allow all the time\" at the next step."))
        builder.setTitle(title)
        builder.setCancelable(true)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setView(view)
        val checkbox: CheckBox = view.findViewById(R.id.alert_checkbox)
        checkbox.visibility = if (showCheckbox) View.VISIBLE else View.GONE
        if (showCheckbox) {
            checkbox.isChecked = true
            // Keeps rememberChoice in step with the checkbox; both start as true.
            checkbox.setOnCheckedChangeListener { compoundButton, b -> rememberChoice = checkbox.isChecked }
            checkbox.text = Strings.get("Remind Me Later")
        }
        val textView: TextView = view.findViewById(R.id.background_info)
        textView.setText(getBackgroundInfoText())
        builder.setPositiveButton(Strings.get("Next")) { dialog: DialogInterface?, which: Int ->
            permissionController.requestPermissionsWithCallback(requestCode, permissions, callback)
        }
        builder.setOnCancelListener { complete(3) }
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    /**
     * Completes with 3 right after launching app details, so the outcome does not reflect any
     * change the user makes in settings.
     */
    private fun openAppSettings(activity: Activity) {
        activity.startActivity(DeviceUtils.getAppDetailsIntent(activity))
        complete(3)
    }

    @TargetApi(Build.VERSION_CODES.R)
    private fun showEnableInSettingsDialog(activity: Activity) {
        val title = Strings.get("Location permission required")
        val message = Strings.get("Enable location access in YoWindow system settings.")
        val view = View.inflate(activity, R.layout.alert_background_location, null)
        val builder = AlertDialog.Builder(activity)
        // With promptShown false and appName null, the string "null " is prepended, since string
        // templates render null as text.
        var messageText = (if (promptShown) "" else "$appName ") + message
        val isAndroid11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        var boldStart = 0
        var boldEnd = 0
        if (isAndroid11) {
            val context = AppContext.context
            val pm = context.packageManager
            val label = pm.getBackgroundPermissionOptionLabel()
            // The label is appended after one space, so it starts one character past the current
            // text. For example, with a 40-character message and an 18-character label, bold
            // covers indexes 41 to 59.
            boldStart = messageText.length + 1
            boldEnd = boldStart + label.length
            messageText = "$messageText $label"
        }
        val spannable: Spannable = SpannableString(messageText)
        if (isAndroid11) {
            spannable.setSpan(StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.setMessage(spannable)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setView(view)
        val textView = view.findViewById<TextView>(R.id.background_info)
        textView.text = getBackgroundInfoText()
        val checkbox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        checkbox.visibility = if (showCheckbox) View.VISIBLE else View.GONE
        if (showCheckbox) {
            checkbox.isChecked = true
            checkbox.setOnCheckedChangeListener { compoundButton, b -> rememberChoice = checkbox.isChecked }
            checkbox.text = Strings.get("Remind Me Later")
        }
        builder.setNegativeButton(Strings.get("Skip")) { dialog: DialogInterface?, which: Int ->
            complete(2)
        }
        builder.setPositiveButton(Strings.format("Open {0}", Strings.get("YoWindow"))) { dialog: DialogInterface?, which: Int ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                openAppSettings(activity)
            } else {
                permissionController.requestPermissionsWithCallback(requestCode, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), object : PermissionCallback {
                    override fun onResults(grantedArray: IntArray) {
                        if (grantedArray.isEmpty()) {
                            complete(3)
                            return
                        }
                        if (grantedArray[0] == PackageManager.PERMISSION_GRANTED) {
                            complete(1)
                            return
                        }
                        openAppSettings(activity)
                    }
                })
            }
        }
        builder.setOnCancelListener { complete(3) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun getBackgroundInfoText(): String {
        var string = Strings.get("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // Free-license users also see a sentence about ad use.
        if (YoModel.licenseManager.isFree) {
            string += " " + Strings.get("This data is also used to support ads.")
        }
        return string
    }

    /**
     * Reflects the checkbox state; it stays true when the checkbox is hidden.
     */
    var rememberChoice = true
}
