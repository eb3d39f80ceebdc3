package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A control of a landscape's properties panel, read from the manifest's "propertiesUi" list.
 */
abstract class LandscapeUiControl {
    lateinit var id: String

    open fun readJson(json: JsonObject) {
        id = checkNotNull(JsonHelper.getStringOrNull(json, "id"))
    }
}
