package device

import android.content.res.Resources

/** The display of the device, as the wallpaper's screens size themselves from it. */
class DeviceInfo private constructor() {
    /** Dots per inch of the screen (its density bucket, e.g. 320 for xhdpi). */
    val dpi: Int
        get() = Resources.getSystem().displayMetrics.densityDpi

    companion object {
        @JvmStatic
        val instance = DeviceInfo()
    }
}
