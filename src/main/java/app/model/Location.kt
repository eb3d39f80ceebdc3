package app.model

/**
 * A row of the location table: a location's info as JSON.
 */
data class Location(val locationId: String, val json: String)
