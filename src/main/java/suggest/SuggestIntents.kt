package suggest

import org.json.JSONObject

/**
 * Builds the intent data of a location search suggestion: the suggestion's JSON record, which the
 * screen that receives the VIEW intent parses for its geoname_id.
 */
object SuggestIntents {
    @JvmStatic
    fun build(record: JSONObject): String = record.toString()
}
