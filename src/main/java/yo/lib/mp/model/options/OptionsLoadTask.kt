/*
 * Composite task that loads the options file from disk and feeds the parsed JSON into the options
 * tree. The JSON is read when the worker-thread load finishes. doFinish then marks the options
 * loaded, saves once through apply, and enables modifications. Reading happens before that, so
 * nodes can set values without tripping the modification check.
 */
package yo.lib.mp.model.options

import app.core2.CrashReporter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileLocation
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

open class OptionsLoadTask(val options: Options): CompositeTask() {
    private val workerJsonLoadFinish =  object : EventListener<JsonObject> {
        override fun onEvent(json: JsonObject?) {
            val options = YoModel.options
            options.readJson(json)
            doAfterOptionsRead()
        }
    }

    override fun doInit() {
        val jsonLoadTask = JsonDiskLoadTask(choosePath(options))
        // Lets the load go ahead when no file exists yet.
        jsonLoadTask.setNoFileOk(true)
        // Reads into YoModel.options, not the options passed to the constructor; the subclass hook
        // runs right after reading.
        jsonLoadTask.onWorkerJsonLoadFinish.addOnceListener(workerJsonLoadFinish)
        this.jsonLoadTask = jsonLoadTask
        this.add(this.jsonLoadTask)
    }

    protected open fun doAfterOptionsRead() {
    }

    lateinit var jsonLoadTask: JsonDiskLoadTask

    val json: JsonObject?
        get() = jsonLoadTask.mpJson

    override fun doFinish(e: TaskEvent) {
        val options = options
        // Must come before apply, because apply's validate step checks isLoaded.
        options.isLoaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()
        // Runs even when loading failed, so the options still become usable, and the error is only
        // reported.
        if (!isSuccess) {
            val crashReporter = CrashReporter.Companion
            crashReporter.setString("error", error.toString())
            crashReporter.recordException(IllegalStateException("Options read, error"))
        }
    }

    companion object {
        // Falls back to the ".oldFile" copy when the main options file is missing.
        private fun choosePath(options: Options): String {
            var path = options.path
            if (Options.LOAD_TEST_FILE) {
                // Test mode uses this fixed relative name instead of the options path.
                path = "test_options.js"
            } else {
                val file = FileLocation(options.path)
                if (!file.exists()) {
                    val oldFile = FileLocation(options.path + ".oldFile")
                    path = (if (oldFile.exists()) oldFile else file).path
                }
            }
            return path
        }
    }
}
