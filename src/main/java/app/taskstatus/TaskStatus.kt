/*
 * Holds one task's processing status parsed from JSON. parse returns null if file_id is missing or
 * task_id is missing or -1, and it defaults the estimated time to 1000 ms.
 */
package app.taskstatus

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class TaskStatus(
    val estimatedProcessingTime:Long,
    val taskParams:TaskParams,
    val errorCode:String?,
    val status:String?
) {
    companion object Factory {
        fun parse(json: JsonElement):TaskStatus? {
            val estimatedProcessingTime = JsonHelper.getLongOr(json, "estimated_processing_time_in_milliseconds", 1000)
            val fileId = JsonHelper.getStringOrNull(json, "file_id") ?: return null

            val taskId = JsonHelper.getLongOr(json, "task_id", -1)
            // -1 is also the default for a missing key, so an explicit task_id of -1 is rejected
            // as well.
            if (taskId == -1L) return null

            val status = JsonHelper.getStringOrNull(json, "status")
            val errorCode = JsonHelper.getStringOrNull(json, "error_code")
            return TaskStatus(estimatedProcessingTime, TaskParams(fileId, taskId), errorCode, status)
        }
    }

    override fun toString(): String {
        return "time=${this.estimatedProcessingTime}, ${taskParams}, e=${errorCode}, s=${this.status}"
    }
}
