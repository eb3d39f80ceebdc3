/*
 * Extends BaseRequest by adding a commenterHex key after the token and domain; only the token is
 * passed up, so domain keeps its default.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class CommenterHexRequest(commenterToken: String?, private val commenterHex: String) : BaseRequest(commenterToken) {
    override fun fillJson(json: MutableMap<String, JsonElement>) {
        super.fillJson(json)
        JsonHelper.putString(json, "commenterHex", commenterHex)
    }
}
