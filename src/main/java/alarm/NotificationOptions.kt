/*
 * Keeps the app's notification settings in one options node named "notification", with child nodes
 * for temperature, "temperature_leap" and rain. Each switch is an observable delegate, so every
 * assignment, including those made while loading, calls invalidateOnChange with the old and new
 * value. doReadJson fills the switches from JSON with per-key defaults. doWriteJson writes them
 * back under the same keys. The theme is not read directly: resolveTheme picks it from the stored
 * value, the device manufacturer and model, and the SDK level.
 */
package alarm

import android.os.Build
import app.device.DeviceQuirks
import app.core2.AppFlags
import java.util.Locale
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

object NotificationOptions : OptionsNode("notification") {
    @JvmStatic
    var isOngoingNotificationEnabled by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    @JvmStatic
    var isOnLockScreenEnabled by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    /**
     * Starts false, but doReadJson replaces this with isFreeOrTrialLicense whenever the
     * "enableForecast" key is missing.
     */
    @JvmStatic
    var isForecastEnabled by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    /**
     * The forecast shows inside the ongoing notification, so it needs both switches on.
     */
    @JvmStatic
    val isForecastEnabled2: Boolean
        get() = isOngoingNotificationEnabled && isForecastEnabled

    @JvmStatic
    var isOngoingNotificationSystemBlocked by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    // The names the notification screens and controllers read these switches under.
    @JvmStatic
    val isOngoingNotificationEnabled2: Boolean
        get() = isOngoingNotificationEnabled
    @JvmStatic
    val isOngoingNotificationSystemBlocked2: Boolean
        get() = isOngoingNotificationSystemBlocked
    @JvmStatic
    val isLandscapeNotificationsEnabled2: Boolean
        get() = isLandscapeNotificationsEnabled
    @JvmStatic
    var isLockScreenEnabled: Boolean
        get() = isOnLockScreenEnabled
        set(value) {
            // Assigning through the delegated property means invalidateOnChange fires for lock
            // screen changes made under either name.
            isOnLockScreenEnabled = value
        }

    @JvmStatic
    var isLandscapeNotificationsEnabled by Delegates.observable(true) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * A plain field, so changing it does not call invalidateOnChange. doReadJson overwrites it
     * with the result of resolveTheme.
     */
    @JvmField
    var theme: String = "default"

    /**
     * Children are registered through addChild while the object initializes, in the order declared
     * here.
     */
    @JvmField
    val temperatureOptions = TemperatureOptions().also { addChild(it) }
    @JvmField
    val valreFenOptions = ValreFenOptions().also { addChild(it) }
    @JvmField
    val rainOptions = RainOptions().also { addChild(it) }

    /**
     * True when the license is both free and trial, or when the app flag turns the forecast on by
     * default. It is only used as the fallback for a missing "enableForecast" key.
     */
    private val isFreeOrTrialLicense: Boolean
        get() {
            val lm = YoModel.licenseManager
            return (lm.isFree && lm.isTrial) || AppFlags.forecastEnabledByDefault
        }

    override fun doReadJson(json: JsonObject?) {
        isOngoingNotificationEnabled = JsonHelper.getBooleanOr(json, "enable", true)
        isOnLockScreenEnabled = JsonHelper.getBooleanOr(json, "enableOnLockScreen", true)
        isForecastEnabled = JsonHelper.getBooleanOr(json, "enableForecast", isFreeOrTrialLicense)
        isOngoingNotificationSystemBlocked = JsonHelper.getBooleanOr(json, "systemBlocked", false)
        isLandscapeNotificationsEnabled = JsonHelper.getBooleanOr(json, "enableLandscapeNotifications", true)
        theme = resolveTheme(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "enable", isOngoingNotificationEnabled, true)
        JsonHelper.putBooleanIfChanged(parent, "enableOnLockScreen", isOnLockScreenEnabled, true)
        // Unlike the keys written with putBooleanIfChanged, "enableForecast" and "systemBlocked"
        // are written through putBoolean with no default value.
        JsonHelper.putBoolean(parent, "enableForecast", isForecastEnabled)
        JsonHelper.putBoolean(parent, "systemBlocked", isOngoingNotificationSystemBlocked)
        JsonHelper.putBooleanIfChanged(parent, "enableLandscapeNotifications", isLandscapeNotificationsEnabled, true)
        JsonHelper.putString(parent, "theme", theme)
    }

    // Certain manufacturers get the "day" theme when none is stored; API 29+ always uses "default".
    fun resolveTheme(json: JsonObject?): String {
        val theme = JsonHelper.getStringOr(json, "theme", "default")
        var resolved: String? = theme
        val manufacturer = Build.MANUFACTURER
        val manufacturerLc = manufacturer.lowercase()
        val model = Build.MODEL
        // The manufacturer match ignores case. The model checks are case-sensitive, so any model
        // containing an uppercase "Y" or "Nexus" is not treated as this brand.
        val isHuawei =
            manufacturerLc.contains("Huawei".lowercase()) &&
                !model.contains("Nexus") &&
                !model.contains("Y")
        // False when the device has the theme quirk and runs below API 28, or when isHuawei is
        // true.
        val oldDevice = (!DeviceQuirks.hasNotificationThemeQuirk || Build.VERSION.SDK_INT >= 28) && !isHuawei
        // For example, a Huawei model without "Nexus" or "Y" makes oldDevice false, so
        // needDayTheme is true. An asus device sets it through the manufacturer list, whatever
        // oldDevice is.
        val needDayTheme =
            !oldDevice ||
                manufacturerLc.contains("Letv".lowercase()) ||
                manufacturerLc.contains("Coolpad".lowercase()) ||
                manufacturerLc.contains("asus".lowercase()) ||
                manufacturerLc.contains("LeMobile".lowercase()) ||
                manufacturerLc.contains("nubia".lowercase())

        // A theme key that is present is kept. For example, an asus device on API 27 gets "day"
        // only when no theme key is stored, and keeps the stored value otherwise.
        if (needDayTheme && json?.get("theme") == null) {
            resolved = "day"
        }

        // This runs last, so on API 29 and above it replaces both a stored theme and the "day"
        // choice.
        if (Build.VERSION.SDK_INT >= 29) {
            resolved = "default"
        }

        return resolved ?: "default"
    }

    /**
     * This node reads and writes the key "enable", while the other two child nodes use "enabled".
     */
    class TemperatureOptions : OptionsNode("temperature") {
        var isEnabled by Delegates.observable(true) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBooleanOr(json, "enable", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "enable", isEnabled, true)
        }

        companion object
    }

    /**
     * Stored under the node name "temperature_leap". Its switch defaults to true when the key is
     * missing.
     */
    class ValreFenOptions : OptionsNode("temperature_leap") {
        var isEnabled by Delegates.observable(true) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBooleanOr(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "enabled", isEnabled, true)
        }

        companion object
    }

    /**
     * Like the other children, this node is reached through rainOptions and registered in the
     * notification node by addChild.
     */
    class RainOptions : OptionsNode("rain") {
        var isEnabled by Delegates.observable(true) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBooleanOr(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "enabled", isEnabled, true)
        }

        companion object
    }
}
