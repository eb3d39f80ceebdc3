/*
 * Parses one capabilities image entry, combining its id and title with nested TimesData and
 * Extent.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class ImageData {
    @JvmField
    var id = 0
    @JvmField
    var title: String? = null
    @JvmField
    var times: TimesData? = null
    @JvmField
    var extent: Extent? = null

    companion object {
        /**
         * Returns null when title, times or extent is absent, or when times fails to parse, so
         * CapabilitiesData drops the entry. A missing id becomes 0 and does not reject the entry.
         */
        fun parseJson(json: JsonElement): ImageData? {
            val id = JsonHelper.getIntOr(json, "id", 0)
            val title = JsonHelper.getStringOrNull(json, "title") ?: return null
            val timesJson = JsonHelper.getByPath(json, "times") ?: return null
            val times = TimesData.parseJson(timesJson) ?: return null
            val extentJson = JsonHelper.getByPath(json, "extent") ?: return null
            val extent = Extent.parseJson(extentJson)
            return ImageData().also {
                it.id = id
                it.title = title
                it.times = times
                it.extent = extent
            }
        }
    }
}
