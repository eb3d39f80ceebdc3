/*
 * Holds a new comment's text and its target, and toJson writes each field under a key of the same
 * name.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommentDraftRequest {

    fun toJson(): JsonObject {
        val json = mutableMapOf<String, JsonElement>()
        JsonHelper.putString(json, "markdown", markdown)
        JsonHelper.putString(json, "parentHex", parentHex)
        JsonHelper.putString(json, "commenterToken", commenterToken)
        JsonHelper.putString(json, "domain", domain)
        JsonHelper.putString(json, "path", path)
        JsonHelper.putString(json, "lang", lang)
        return JsonObject(json)
    }

    var markdown: String = ""
    /**
     * parentHex defaults to root, the marker that Comment.isRoot checks, so a draft whose parent
     * is never set goes out with parentHex set to root.
     */
    var parentHex: String = "root"
    var commenterToken: String = ""
    /**
     * domain is a val with a fixed value, so every draft carries the same domain.
     */
    val domain: String = "comments.example"
    var path: String = ""
    var lang: String? = null

}
