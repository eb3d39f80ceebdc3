/*
 * Holds one landscape entry of a showcase as parsed from server JSON: id, name, version, premium
 * flag, download count and the view ids it offers, with a lookup that tests whether a given view
 * id is among them.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import json.JsonCasts
import rs.lib.mp.json.JsonHelper

class ShowcaseLandscapeModel {
    var id = 0
    var name: String? = null
    var version = 0
    /**
     * Stays null when the JSON has no isPremium key, so an absent flag is kept apart from an
     * explicit false.
     */
    var isPremium: Boolean? = null
    var downloads: Long = 0
    var views = emptyArray<String>()

    fun hasView(viewId: String): Boolean {
        val item = views.find { it == viewId }
        return item != null
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val id = JsonHelper.getIntOr(json, "id", 0)
            val name = JsonHelper.getStringOrNull(json, "name")
            val version = JsonHelper.getIntOr(json, "version", 0)
            val isPremium = if (JsonHelper.hasKey(json, "isPremium")) JsonHelper.getBooleanOr(json, "isPremium", false) else null
            val downloads = JsonHelper.getLongOr(json, "downloads", 0)
            val views = ArrayList<String>()
            // A missing views array leaves the list empty; each element is read as a primitive and
            // its content stored as a string.
            JsonHelper.getArray(json, "views")?.let {
                for (viewJson in it) {
                    val view = JsonCasts.toPrimitive(viewJson).content
                    views.add(view)
                }
            }
            val model = ShowcaseLandscapeModel()
            model.id = id
            model.name = name
            model.version = version
            model.isPremium = isPremium
            model.downloads = downloads
            model.views = views.toTypedArray()
            return model
        }
    }
}
