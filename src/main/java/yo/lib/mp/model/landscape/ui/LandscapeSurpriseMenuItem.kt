/*
 * One entry of the surprise menu, read from a JSON object; id, label and emoji must each be
 * present, or the !! check throws.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class LandscapeSurpriseMenuItem {
    lateinit var id: String
    lateinit var label: String
    var emoji: String? = null

    fun readJson(json: JsonObject) {
        id = JsonHelper.getStringOrNull(json, "id")!!
        label = JsonHelper.getStringOrNull(json, "label")!!
        emoji = JsonHelper.getStringOrNull(json, "emoji")!!
    }
}
