package app.device

import android.content.res.Resources
import android.os.Build
import app.event.Signal

/**
 * Device facts and workarounds that the screens read statically.
 */
object DeviceQuirks {
    /**
     * Set once the app runs in TV mode; tvStatus tells the listeners.
     */
    @JvmField
    var isTv = false

    @JvmField
    var tvMode = false

    @JvmField
    val tvStatus = Signal<Boolean>()

    @JvmField
    val onTvChange = tvStatus

    /**
     * Workarounds for drawing problems are on (set by the activities).
     */
    @JvmField
    var enabled = false

    @JvmField
    var guidesDisabled = false

    @JvmField
    var oldOrganizer = false

    @JvmField
    var useStorePage = false

    @JvmField
    val isMiui = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    @JvmField
    val isMeta = Build.MANUFACTURER.equals("Oculus", ignoreCase = true) || Build.MANUFACTURER.equals("Meta", ignoreCase = true)

    @JvmField
    val hasNotificationThemeQuirk = isMiui

    @JvmField
    val emulated = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") || "robolectric" == Build.FINGERPRINT

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmStatic
    fun setTv(value: Boolean) {
        if (isTv == value) return
        isTv = value
        tvMode = value
        tvStatus.dispatch(value)
    }

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
