package json

import org.json.JSONObject

/**
 * Reads fields of an org.json object.
 */
object JsonUtils {
    /** The field's text, or null when the field is missing or null. */
    @JvmStatic
    fun getString(json: JSONObject, key: String): String? {
        val value = json.opt(key)
        return if (value == null || value == JSONObject.NULL) null else value.toString()
    }
}
