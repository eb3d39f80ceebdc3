/*
 * One preference, held as a string key and its string value.
 */
package app.storage.remote

data class Preference(val key: String, val value: String)
