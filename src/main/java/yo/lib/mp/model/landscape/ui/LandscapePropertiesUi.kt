/*
 * Builds the landscape properties UI from a JSON array of control objects, choosing the control by
 * each element's type field.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class LandscapePropertiesUi {
    val children = mutableListOf<LandscapeUiControl>()

    fun readJson(jsonArray: JsonArray) {
        for (o in jsonArray) {
            val json = o as JsonObject
            // Only checkBox is recognised; any other type, or a missing one, is skipped, and an
            // element that is not an object fails the cast.
            when (JsonHelper.getStringOrNull(json, "type")) {
                "checkBox" -> {
                    val checkBox = LandscapeCheckBox()
                    checkBox.readJson(json)
                    children.add(checkBox)
                }
            }
        }
    }
}
