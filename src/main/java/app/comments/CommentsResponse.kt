/*
 * Turns a page-of-comments reply into a CommentsResponse. The comments array becomes a list of
 * Comment in array order, and the commenters object becomes a map from each of its keys to a
 * parsed Commenter. For example, three array elements give three Comments.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import java.util.LinkedHashMap

class CommentsResponse {

    companion object Parser {
        val parser get() = this
        fun parse(json: JsonObject): CommentsResponse {
            val binding = CommentsResponse()
            // The fallback here is the fresh instance's own isModerator, which is false at this
            // point.
            binding.isModerator = JsonHelper.getBooleanOr(json, "isModerator", binding.isModerator)
            binding.totalComments = JsonHelper.getIntOr(json, "totalComments", 0)
            binding.page = JsonHelper.getIntOr(json, "page", 0)
            val list = ArrayList<Comment>()
            JsonHelper.getArray(json, "comments")?.let {
                for (it in it) {
                    list.add(Comment.Parser.parse(it))
                }
            }
            binding.comments = list

            // LinkedHashMap keeps the key order of the commenters object. Any key whose value
            // getObject does not return as an object is skipped, so the map can have fewer entries
            // than the object has keys.
            val map = LinkedHashMap<String, Commenter>()
            val commenterJson = JsonHelper.getObject(json, "commenters")

            if (commenterJson != null) {
                val it = commenterJson.keys
                for (key in it) {
                    JsonHelper.getObject(commenterJson, key)?.let {json ->
                        map.put(key, Commenter.Parser.parse(json))
                    }
                }
            }
            binding.commenters = map
            return binding
        }
    }

    var commenters: Map<String, Commenter> = emptyMap()
    var comments: List<Comment> = emptyList()
    var page: Int = 0
    var totalComments: Int = 0
    var isModerator: Boolean = false

}
