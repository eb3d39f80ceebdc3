/*
 * One note's id and its text; equality compares both.
 */
package app.storage.remote

data class NoteItem(val id: String, val note: String)
