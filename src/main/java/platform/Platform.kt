/*
 * Reports facts about the device and the installed app, and opens addresses in other apps. Screen
 * values are read afresh from the system resources on every call rather than stored. Package facts
 * go through the application context from AppContext. Many facts appear both as a property and as
 * a function; @JvmName renames the property getters so the two do not clash on the JVM. The nested
 * FeatureFlags object holds the feature switches and the version name and code that getBuild
 * reads.
 */
package platform

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.location.LocationManagerCompat
import app.core2.AppContext
import app.device.DeviceQuirks

/**
 * Facts about the device and the installed app. Screen facts come from the system resources, so
 * they need no activity.
 */
object Platform {
    /**
     * Exposes the object itself as a field.
     */
    @JvmField
    val instance: Platform = this

    private val context: Context
        get() = AppContext.context

    private val metrics get() = Resources.getSystem().displayMetrics

    private val configuration get() = Resources.getSystem().configuration

    /**
     * The getter is renamed because its default JVM name, getDensity, would clash with the
     * getDensity() function below.
     */
    @get:JvmName("densityValue")
    val density: Float
        get() = metrics.density

    @JvmStatic
    fun density(): Float = density

    @JvmStatic
    fun getDensity(): Float = density

    /**
     * Equals the density, for example 2.0 on a 320 dpi screen, since density is densityDpi / 160.
     */
    @JvmStatic
    val uiScale: Float
        get() = density

    @JvmStatic
    fun dpi(): Int = metrics.densityDpi

    @JvmStatic
    fun getDpi(): Int = dpi()

    @JvmStatic
    fun getScreenDpi(): Int = dpi()

    /**
     * Gives the width in physical pixels, for example 1080 on a 411dp-wide phone at density 2.625.
     */
    @JvmStatic
    val screenWidth: Int
        get() = metrics.widthPixels

    @JvmStatic
    val screenHeight: Int
        get() = metrics.heightPixels

    @JvmStatic
    val manufacturer: String
        get() = Build.MANUFACTURER

    @JvmStatic
    val model: String
        get() = Build.MODEL

    @JvmStatic
    fun isTv(): Boolean = DeviceQuirks.isTv

    /**
     * A tablet has at least 600dp on its shorter side.
     */
    @get:JvmName("isTabletValue")
    val isTablet: Boolean
        get() = !isTv() && configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isTablet(): Boolean = isTablet

    /**
     * TV is excluded here as well as from isTablet, so every device is exactly one of TV, tablet
     * or phone.
     */
    @get:JvmName("isPhoneValue")
    val isPhone: Boolean
        get() = !isTv() && !isTablet

    @JvmStatic
    fun isPhone(): Boolean = isPhone

    @get:JvmName("isDesktopValue")
    val isDesktop: Boolean
        get() = false

    @JvmStatic
    fun isDesktop(): Boolean = isDesktop

    @JvmStatic
    fun isAndroid(): Boolean = true

    /**
     * Uses the same 600dp threshold as isTablet but does not exclude TVs.
     */
    @JvmStatic
    fun isLargeScreen(): Boolean = configuration.smallestScreenWidthDp >= 600

    /**
     * The current window is at least 600dp wide.
     */
    @JvmStatic
    val isWideLayout: Boolean
        get() = configuration.screenWidthDp >= 600

    @JvmStatic
    fun useTabletController(): Boolean = isTv()

    @JvmStatic
    fun usePhoneScreen(): Boolean = isPhone

    @JvmStatic
    fun isMaterialUi(): Boolean = true

    @JvmStatic
    fun isRestrictedMode(): Boolean = false

    @JvmStatic
    fun isBusy(): Boolean = false

    /**
     * The package manager is asked again on every read.
     */
    @JvmStatic
    val isTouchEnabled: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

    @JvmStatic
    val isHoverEnabled: Boolean
        get() = false

    @JvmStatic
    fun getOsName(): String = "android"

    @JvmStatic
    fun getOsVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    /** The installed build's version code, as the options keep it (installVersionCode). */
    @JvmStatic
    fun packageVersion(): String = getBuild().toString()

    /**
     * The unqualified FeatureFlags here resolves to the nested Platform.FeatureFlags.
     * packageVersion and buildNumber both return this value as a string.
     */
    @JvmStatic
    fun getBuild(): Long = FeatureFlags.getVersionCode()

    @JvmStatic
    fun buildNumber(): String = getBuild().toString()

    /**
     * An internal build is a debuggable one.
     */
    @JvmStatic
    fun isInternal(): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Premium landscapes stay locked for users who have not paid.
     */
    @JvmStatic
    fun isLandscapeLockingEnabled(): Boolean = true

    @JvmStatic
    fun isAssetsUrlSupported(): Boolean = true

    @JvmStatic
    fun isGeoLocationSupported(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    @JvmStatic
    fun isLocationEnabled(): Boolean {
        // Returns false if the location service cannot be obtained.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    @JvmStatic
    fun isInfiniteLoopCheckEnabled(): Boolean = false

    @JvmStatic
    fun getInfiniteLoopLimit(): Int = 24

    /**
     * Every figure is divided by 1024 to give kilobytes. For example, 64 MiB total with 16 MiB
     * free gives used=49152K.
     */
    @JvmStatic
    fun memoryInfo(): String {
        val runtime = Runtime.getRuntime()
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return "heap used=${(runtime.totalMemory() - runtime.freeMemory()) / 1024}K, max=${runtime.maxMemory() / 1024}K, " +
            "system available=${info.availMem / 1024}K, low=${info.lowMemory}"
    }

    /**
     * Opens the address in the browser, or another app that handles it.
     */
    @JvmStatic
    fun openUrl(url: String) {
        // Uri.parse does not validate the address. startActivity throws ActivityNotFoundException
        // if no app handles the intent.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // This flag is required because the application context used here is not an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Switches of the app's features, with the facts about the installed version.
     */
    object FeatureFlags {
        /**
         * Renamed for the same reason as the outer getters, so it does not clash with isEnabled().
         */
        @get:JvmName("isEnabledValue")
        val isEnabled: Boolean
            get() = false

        @JvmStatic
        fun isEnabled(): Boolean = isEnabled

        @JvmStatic
        fun isFeatureOn(): Boolean = true

        @JvmStatic
        fun isOnboardingAllowed(): Boolean = true

        @JvmStatic
        fun openUrl(url: String) = Platform.openUrl(url)

        @JvmStatic
        fun useFocusNavigation(): Boolean = isTv()

        /**
         * From Android 10 files are reached through document URIs rather than paths.
         */
        @JvmStatic
        fun useUris(): Boolean = Build.VERSION.SDK_INT >= 29

        @JvmStatic
        val isGeoLocationSupported: Boolean
            get() = Platform.isGeoLocationSupported()

        @get:JvmName("isLargeScreenValue")
        val isLargeScreen: Boolean
            get() = Platform.isLargeScreen()

        @JvmStatic
        fun isLargeScreen(): Boolean = isLargeScreen

        @JvmStatic
        fun isSmallScreen(): Boolean = !isLargeScreen

        @JvmStatic
        val isCompactLayout: Boolean
            get() = !isLargeScreen

        @JvmStatic
        fun isLegacyLayout(): Boolean = false

        @JvmStatic
        fun isFlatLayout(): Boolean = false

        @JvmStatic
        fun isNavButtonMode(): Boolean = isTv()

        @JvmStatic
        fun isParallaxDisabled(): Boolean = false

        @JvmStatic
        fun canLockOrientation(): Boolean = !isTv()

        @JvmStatic
        fun isStrictContextCheck(): Boolean = false

        /**
         * versionName may be null, in which case this returns "".
         */
        @JvmStatic
        fun getVersionName(): String =
            AppContext.context.packageManager.getPackageInfo(AppContext.context.packageName, 0).versionName ?: ""

        @JvmStatic
        fun getVersion(): String = getVersionName()

        /**
         * On Android 9 and later this combines the major version and the version code into one
         * Long; on older versions it is just versionCode.
         */
        @JvmStatic
        fun getVersionCode(): Long =
            PackageInfoCompat.getLongVersionCode(AppContext.context.packageManager.getPackageInfo(AppContext.context.packageName, 0))
    }
}
