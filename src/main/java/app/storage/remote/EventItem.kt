/*
 * One event: start and end times, a title and a description.
 */
package app.storage.remote

data class EventItem(val startTime: Long, val endTime: Long, val title: String, val description: String)
