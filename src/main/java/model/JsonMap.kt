package model

/**
 * A row of json_map: a JSON text stored under an id.
 */
data class JsonMap(val id: String, val value: String)
