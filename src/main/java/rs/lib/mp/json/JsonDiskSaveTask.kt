package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.TextDiskSaveTask
import rs.lib.mp.task.CompositeTask

/**
 * Saves the JSON object to the file at path.
 */
open class JsonDiskSaveTask(path: String, json: JsonObject) : CompositeTask() {
    init {
        add(TextDiskSaveTask(path, JsonHelper.encodeJson(json)))
    }
}
