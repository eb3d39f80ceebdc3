/*
 * One alarm: its id, hour, minute, enabled as a Long, and an optional label.
 */
package app.storage.remote

data class AlarmItem(val alarmId: String, val hour: Long, val minute: Long, val enabled: Long, val label: String?)
