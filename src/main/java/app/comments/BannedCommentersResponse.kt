/*
 * Builds a BannedCommentersResponse from a JSON object: it reads the success flag and passes each
 * element of the bannedCommenters array, in order, to Commenter.Parser.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class BannedCommentersResponse : BaseResponse() {

    companion object Parser {
        fun parse(json: JsonObject): BannedCommentersResponse {
            val binding = BannedCommentersResponse()
            binding.success = JsonHelper.getBooleanOr(json, "success", false)
            val list: MutableList<Commenter> = ArrayList<Commenter>()
            // When the array is absent the list stays empty; the inherited message is never read
            // here, so it stays null.
            JsonHelper.getArray(json, "bannedCommenters")?.let {
                for (it in it) {
                    list.add(Commenter.Parser.parse(it))
                }
            }
            binding.bannedCommenters = list
            return binding
        }
    }

    var bannedCommenters: List<Commenter> = emptyList()
}
