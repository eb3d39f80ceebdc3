/*
 * Adds a parentHex entry to the page request's JSON; its value is "root" unless the caller sets
 * another parent.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class ReplyRequest: PageRequest() {

    var parentHex: String = "root"

    override fun toJson(): JsonObject {
        val map = super.toJson().toMutableMap()
        JsonHelper.putString(map, "parentHex", parentHex)
        return JsonObject(map)
    }
}
