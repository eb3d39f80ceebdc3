/*
 * Builds a state from a JSON response. A missing commenter key leaves commenter null, and a
 * missing success key counts as true. parser returns the companion itself, so parser.parse(json)
 * and fromJson(json) behave the same.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CommenterState {
    var commenter: Commenter? = null
    var success: Boolean = true

    companion object {
        val parser get() = this
        fun parse(json: JsonObject) = fromJson(json)
        fun fromJson(json: JsonObject): CommenterState {
            val state = CommenterState()
            JsonHelper.getByPath(json, "commenter")?.let { state.commenter = Commenter.parser.parse(it) }
            state.success = JsonHelper.getBooleanOr(json, "success", true)
            return state
        }
    }
}
