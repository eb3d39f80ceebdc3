/*
 * Keeps user weather preferences: how long weather is kept (900000 ms, or 15 minutes, by default),
 * a report count and whether the report button is shown. Button visibility carries a flag that
 * records whether a value was read or set explicitly. Only then is it written to JSON; otherwise
 * the two getters derive their own defaults.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import kotlin.properties.Delegates.observable

object UserWeatherOptions: OptionsNode("userWeather") {
    private const val KEEP_WEATHER_MS = 900000L

    var keepWeatherMs by observable(KEEP_WEATHER_MS, ::invalidateOnChange)
    var reportCount by observable(0L, ::invalidateOnChange)

    private var isReportButtonVisibleValue = false

    private var isReportButtonVisibleSet = false

    override fun doReadJson(json: JsonObject?) {
        isReportButtonVisibleValue = JsonHelper.getBooleanOr(json, "showReportButton", false)
        // The flag is true whenever the key exists, even when its value is false.
        isReportButtonVisibleSet =  json != null && json.containsKey("showReportButton")
        keepWeatherMs = JsonHelper.getLongOr(json, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonHelper.getLongOr(json, "reportCount", 0)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (isReportButtonVisibleSet) {
            JsonHelper.putBoolean(parent, "showReportButton", isReportButtonVisibleValue)
        }
        JsonHelper.putLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonHelper.putLong(parent, "reportCount", reportCount)
    }

    /**
     * When unset, the button shows only at 20 or more sessions on a free license. For example, 20
     * sessions on a free license returns true, while 19 returns false.
     */
    val isReportButtonVisibleForButton: Boolean
        get() {
            if (isReportButtonVisibleSet) return isReportButtonVisible
            // Show by default once the session count is big enough and the license is free:
            val licenseManager = YoModel.licenseManager
            return GeneralSettings.activitySessionCount >= 5 * 4L && licenseManager.isFree
        }

    /**
     * Unlike the button getter, this defaults to true when no value was set.
     */
    val isReportButtonVisibleForUi get() = if (isReportButtonVisibleSet) isReportButtonVisible else true

    fun setReportButtonVisible(isVisible: Boolean) {
        // While unset, the stored value is false, so a call with false returns here without
        // marking the value as set.
        if (this.isReportButtonVisible == isVisible) return
        isReportButtonVisibleSet = true
        this.isReportButtonVisibleValue = isVisible
        invalidate()
    }

    val isReportButtonVisible: Boolean
        get() = isReportButtonVisibleValue
}
