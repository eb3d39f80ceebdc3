/*
 * An id paired with its text, compared by value as a data class.
 */
package app.storage.remote

data class Item(val id: String, val text: String)
