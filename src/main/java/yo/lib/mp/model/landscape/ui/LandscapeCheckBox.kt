/*
 * Checkbox control read from a landscape's UI JSON; label is required and default falls back to
 * false. repo is lateinit and is not set by readJson.
 */
package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class LandscapeCheckBox : LandscapeUiControl() {
    lateinit var repo: BooleanRepo
    lateinit var label: String
    var default: Boolean = false

    override fun readJson(json: JsonObject) {
        super.readJson(json)
        label = JsonHelper.getStringOrNull(json, "label")!!
        default = JsonHelper.getBooleanOr(json, "default", false)
    }
}
