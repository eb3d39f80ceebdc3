package app.comments

import app.organizer.LandscapeViewItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * A landscape card to open with one of its comments to answer: the comment (none for the card
 * alone) and the landscape.
 */
class ReplyToComment(val comment: String?, val item: LandscapeViewItem) {
    fun serialize(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "comment", comment)
        map["item"] = item.toJson()
        return JsonHelper.encodeJson(JsonObject(map))
    }
}
