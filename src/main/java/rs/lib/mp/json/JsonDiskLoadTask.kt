/*
 * Loads a text file through a child text-load task added in doInit, then parses the text into a
 * JsonObject. Listeners of onWorkerJsonLoadFinish and the doWorkerJsonLoadFinish hook hear of a
 * successful parse, a failed parse, empty text, and an allowed missing file, which gives them
 * null. Other failures of the child task end without notifying them. The doWorkerJsonReady hook
 * runs only with a parsed object, and mpJson is assigned after both hooks.
 */
package rs.lib.mp.json

import app.core2.CrashReporter
import i18n.Strings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.EventSignal
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2

/**
 * Loads json from the file
 */
open class JsonDiskLoadTask(path: String) : CompositeTask() {
    val onWorkerJsonLoadFinish = EventSignal<JsonObject>()

    val isNoFileOk: Boolean
        get() = textLoadTask.isNoFileOk()

    var mpJson: JsonObject? = null
        protected set

    /**
     * Created on first use, so isNoFileOk, setNoFileOk and doInit all act on the same child task.
     */
    private val textLoadTask by lazy {
        FileTaskFactory.createTextLoadTask(path)
    }

    fun setNoFileOk(value: Boolean) {
        textLoadTask.setNoFileOk(value)
    }

    private fun handleError(error: RsError) {
        // Listeners still hear that loading ended, getting whatever mpJson holds, before the task
        // finishes with the error.
        workerJsonLoadFinish(mpJson)
        errorFinishThreadSafe(error)
    }

    private fun handleTextReady(text: String) {
        val json = Json.Default
        // Empty text counts as an error rather than an empty object.
        if (text.isEmpty()) {
            handleError(RsError("error", Strings.translate("Error")))
            return
        }

        var parsedJson: JsonObject

        try {

            parsedJson = json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            // The raw text is attached to the crash report together with the parse exception.
            CrashReporter.setString("text", text)
            CrashReporter.recordException(e)
            val error = RsError("error", Strings.translate("Error"), e.message)
            handleError(error)
            return
        }

        workerJsonLoadFinish(parsedJson)
        doWorkerJsonReady(parsedJson)
        // Assigned only after both hooks ran, so inside them the parsed object is available only
        // through their argument.
        mpJson = parsedJson
    }

    private fun workerJsonLoadFinish(json: JsonObject?) {
        onWorkerJsonLoadFinish.dispatch(json)
        doWorkerJsonLoadFinish(json)
    }

    override fun toString(): String {
        return "JsonDiskLoad"
    }

    override fun doInit() {
        textLoadTask.onFinishCallback = Task2.OnFinishCallback { e ->
            if (textLoadTask.isNoFileOk() && textLoadTask.getText() == null) {
                workerJsonLoadFinish(null)
                return@OnFinishCallback
            }

            // Other failures of the child task return without parsing or notifying listeners.
            if (!textLoadTask.isSuccess()) return@OnFinishCallback

            val text = checkNotNull(textLoadTask.getText())
            handleTextReady(text)
        }

        add(textLoadTask)
    }

    protected open fun doWorkerJsonLoadFinish(json: JsonObject?) {
        // override me
    }

    protected open fun doWorkerJsonReady(json: JsonObject) {
        // override me
    }

    companion object {
        const val LOG_TAG = "JsonDiskLoadTask"
    }
}
