/*
 * Builds a BlockedCommentersResponse from a JSON object: it reads the success flag and passes each
 * element of the blockedCommenters array, in order, to Commenter.Parser.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class BlockedCommentersResponse : BaseResponse() {

    companion object Parser {
        fun parse(json: JsonObject): BlockedCommentersResponse {
            val binding = BlockedCommentersResponse()
            binding.success = JsonHelper.getBooleanOr(json, "success", false)
            val list: MutableList<Commenter> = ArrayList<Commenter>()
            // When the array is absent the list stays empty; the inherited message is never read
            // here, so it stays null.
            JsonHelper.getArray(json, "blockedCommenters")?.let {
                for (it in it) {
                    list.add(Commenter.Parser.parse(it))
                }
            }
            binding.blockedCommenters = list
            return binding
        }
    }

    var blockedCommenters: List<Commenter> = emptyList()
}
