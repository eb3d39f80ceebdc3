package jsonutil

import org.json.JSONObject

/**
 * Reads fields of an org.json object that may be missing itself (a text that did not parse).
 */
object JsonFields {
    /** The field's text, or null when the object or the field is missing or null. */
    @JvmStatic
    fun getString(json: JSONObject?, key: String): String? {
        val value = json?.opt(key)
        return if (value == null || value == JSONObject.NULL) null else value.toString()
    }
}
