package platform

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

/**
 * Form-factor and feature toggles, read from the device's screen configuration.
 * Each toggle is both a field (Kotlin callers) and a function (callers that call it).
 */
object FeatureFlags {
    private val config: Configuration
        get() = Resources.getSystem().configuration

    @JvmField
    val isTablet: Boolean = config.smallestScreenWidthDp >= 600

    /** Phones with a short screen get the compact skins. */
    @JvmField
    val isCompact: Boolean = !isTablet && minOf(config.screenWidthDp, config.screenHeightDp) < 360

    @JvmField
    val isWide: Boolean = config.screenWidthDp >= 600

    @JvmField
    val isCardDialogEnabled: Boolean = isTablet

    /** Photo landscapes keep their water still; the water option is then shown by default. */
    @JvmField
    val waterMovementInPhotoLandscapes: Boolean = false

    fun isTablet(): Boolean = isTablet

    fun isCompact(): Boolean = isCompact

    fun isLargeScreen(): Boolean = config.smallestScreenWidthDp >= 720

    fun isLargeText(): Boolean = config.fontScale > 1.15f

    fun isSplitLayout(): Boolean = isTablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isGeoLocationAllowed(): Boolean = true

    /** Blur needs RenderEffect, Android 12 and later. */
    fun isBlurEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    fun isHomeOnlyLandscape(): Boolean = false
}
