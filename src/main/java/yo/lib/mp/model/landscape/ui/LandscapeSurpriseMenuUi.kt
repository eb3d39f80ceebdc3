/*
 * Builds the surprise menu from a JSON array, turning every element into a
 * LandscapeSurpriseMenuItem in array order.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class LandscapeSurpriseMenuUi {
    val children = mutableListOf<LandscapeSurpriseMenuItem>()

    fun readJson(jsonArray: JsonArray) {
        for (o in jsonArray) {
            // Every element must be a JSON object, or the cast throws and stops the read.
            val json = o as JsonObject
            val landscapeSurpriseMenuItem = LandscapeSurpriseMenuItem()
            landscapeSurpriseMenuItem.readJson(json)
            children.add(landscapeSurpriseMenuItem)
        }
    }
}
