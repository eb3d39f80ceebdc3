/*
 * Adds a noTranslate flag, defaulting to false, to a text value and carries it through clearing,
 * JSON, copying and toString.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.util2.TextUtils2
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.yodata.YoString

class SkyDescription : YoString() {
    var noTranslate = false

    override fun clear() {
        super.clear()
        noTranslate = false
    }

    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)
        // The flag is written under "no_translate", with false passed as its default.
        JsonHelper.putBooleanIfChanged(map, "no_translate", noTranslate, false)
    }

    override fun reflectJson(json: JsonObject?) {
        super.reflectJson(json)
        // The flag is read as a string and parsed by TextUtils2.parseBoolean, and a null json
        // falls back to false.
        noTranslate = json?.let { TextUtils2.parseBoolean(JsonHelper.getStringOrNull(it, "no_translate")) } ?: false
    }

    fun setContent(d: SkyDescription) {
        super.setString(d)
        noTranslate = d.noTranslate
    }

    override fun toString(): String {
        return super.toString() + ' ' + noTranslate
    }
}
