/*
 * One task row: position, id, start and end times, status and title.
 */
package app.storage.remote

data class TaskItem(val position: Long, val taskId: String, val startTime: Long, val endTime: Long, val status: Long, val title: String)
