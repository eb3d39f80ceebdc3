/*
 * Sound settings node storing the volume as "volume" under "sound", with 0.5 used when the key is
 * absent. Setting a different value schedules a save, while reading from JSON does not.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import kotlin.properties.Delegates

object SoundOptions: OptionsNode("sound") {
    const val VOLUME = 0.5f

    var volume: Float by Delegates.observable(initialValue = VOLUME) { property, oldValue, newValue ->
        invalidateOnChange<Float>(property, oldValue, newValue)
    }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonHelper.getFloatOr(json, "volume", VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putFloat(parent, "volume", volume)
    }
}
