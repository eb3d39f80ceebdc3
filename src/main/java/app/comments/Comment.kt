/*
 * Maps one comment element of a JSON reply to a Comment, filling each field from the key of the
 * same name. Empty strings, zeros and false are the fallbacks. isRoot separates top-level comments
 * from replies by comparing parentHex with the marker root.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class Comment {

    companion object Parser {
        fun parse(json: JsonElement): Comment {
            val binding = Comment()
            binding.repliesCount = JsonHelper.getIntOr(json, "repliesCount", 0)
            binding.deleted = JsonHelper.getBooleanOr(json, "deleted", false)
            binding.direction = JsonHelper.getIntOr(json, "direction", 0)
            // creationDate is kept as the raw string from the reply; nothing here parses it into a
            // date.
            binding.creationDate = JsonHelper.getStringOrNull(json, "creationDate") ?: ""
            binding.score = JsonHelper.getIntOr(json, "score", 0)
            binding.html = JsonHelper.getStringOrNull(json, "html") ?: ""
            binding.markdown = JsonHelper.getStringOrNull(json, "markdown") ?: ""
            // A missing parentHex falls back to root, the same as the field default, so a comment
            // with no parent key counts as top level and isRoot returns true for it.
            binding.parentHex = JsonHelper.getStringOrNull(json, "parentHex") ?: "root"
            binding.commentHex = JsonHelper.getStringOrNull(json, "commentHex") ?: ""
            binding.commenterHex = JsonHelper.getStringOrNull(json, "commenterHex") ?: ""
            return binding
        }
    }

    fun isRoot(): Boolean {
        return "root" == parentHex
    }

    var commenterHex: String = ""
    var commentHex: String = ""
    var parentHex: String = "root"
    var markdown: String = ""
    var html: String = ""
    var score = 0
    var creationDate: String = ""
    var direction = 0
    var deleted: Boolean = false
    var repliesCount: Int = 0

}
