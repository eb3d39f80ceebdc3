package widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * One home-screen widget as the widget config stores it: its app-widget id, provider kind
 * (1..6, see WidgetHost.createController) and location id.
 */
class WidgetInfo(
    @JvmField var widgetId: Int,
    @JvmField var providerId: Int,
    @JvmField var locationId: String,
) {
    @JvmField
    var widgetIndex = 0

    var isShowControls = true

    val id: Int get() = widgetId

    /**
     * The unit the widget's texts are sized in, a TypedValue unit: dp.
     */
    class Units {
        @JvmField
        var unitType = android.util.TypedValue.COMPLEX_UNIT_DIP
    }

    val units = Units()

    /**
     * The widget's buttons show when its controls do.
     */
    fun isVisible(): Boolean = isShowControls

    fun writeTo(map: MutableMap<String, JsonElement>) {
        JsonHelper.putInt(map, "id", widgetId)
        JsonHelper.putInt(map, "providerId", providerId)
        JsonHelper.putString(map, "locationId", locationId)
        JsonHelper.putBoolean(map, "showControls", isShowControls)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject): WidgetInfo {
            val info = WidgetInfo(
                JsonHelper.getIntOr(json, "id", -1),
                JsonHelper.getIntOr(json, "providerId", -1),
                JsonHelper.getStringOr(json, "locationId", "#home"),
            )
            info.isShowControls = JsonHelper.getBooleanOr(json, "showControls", true)
            return info
        }
    }
}
