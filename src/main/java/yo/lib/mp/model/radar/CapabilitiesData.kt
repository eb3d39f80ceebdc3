/*
 * Parses the capabilities response into a list of ImageData and looks up images by numeric id.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class CapabilitiesData {
    var images: List<ImageData>? = null
    /**
     * Does a linear search and returns the first image with that id. Returns null when images is
     * unset or nothing matches; parsed images that had no id carry 0.
     */
    fun getImageData(id: Int): ImageData? = images?.find { it.id == id }

    companion object {
        const val ID_GLOBAL_PRECIP_FORECAST = 1
        const val ID_EUROPE_RADAR_AND_PRECIP_FORECAST = 5
        const val ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST = 10
        const val ID_JAPAN_RADAR_AND_EXTRAPOLATION = 20
        const val ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST = 21
        const val ID_GLOBAL_PRECIP_FORECAST_15MIN = 22

        /**
         * Returns null only when the images array is absent. Entries that ImageData.parseJson
         * rejects are dropped without notice, so an array of only invalid entries yields an empty
         * list.
         */
        fun parseJson(json: JsonElement): CapabilitiesData? {
            val array = JsonHelper.getArray(json, "images") ?: return null
            val images = ArrayList<ImageData>()
            array.forEach {
                val image = ImageData.parseJson(it)
                if (image != null) {
                    images.add(image)
                }
            }
            return CapabilitiesData().also {
                it.images = images
            }
        }
    }
}
