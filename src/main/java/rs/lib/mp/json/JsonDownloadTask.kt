/*
 * Downloads text from a url as a child TextTask and then parses it in a JsonParseTask child that
 * runs on the task scheduler. doInit must run on the worker thread; it and doRetry both call load,
 * which builds a fresh download task with the current manual flag and headers. When a download
 * succeeds, its text is handed to the parse task. When parsing succeeds and no server error is
 * found, the element is stored in json and doJsonComplete runs. extractError is shared with
 * JsonUploadTask.
 */
package rs.lib.mp.json

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.download.DownloadTaskFactory
import app.download.TextTask
import i18n.Strings
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

/**
 * Downloads text from the url, then parses it as json in a separate task.
 */
open class JsonDownloadTask @JvmOverloads constructor(
    val url: String,
    private val textResultNeeded: Boolean = false
) : CompositeTask() {
    /**
     * Replaced on every load, so a finish arriving from an older download task shows up as a
     * mismatch.
     */
    protected var textDownloadTask: TextTask? = null
    /**
     * Filled only when crash reporting is enabled; returned by debugGetData.
     */
    private var debugText: String? = null
    var json: JsonElement? = null
    var manual: Boolean = false
    /**
     * Copied into each new download task in load, so a change affects only later loads or retries.
     */
    var headers: Map<String, String> = kotlin.collections.emptyMap()

    var text: String? = null
        private set

    init {
        name = "JsonDownloadTask, url=$url"
    }

    private fun load(manual: Boolean) {
        logInfo("JsonDownloadTask.load(), url=$url, this=" + this.hashCode())
        val downloadTask = DownloadTaskFactory.createTextTask(url)
        downloadTask.manual = manual
        downloadTask.errorText = "JsonDownloadTask.name=" + name
        downloadTask.exception = constructionStack
        downloadTask.setUserCanRetryAfterError(userCanRetryAfterError)
        downloadTask.onFinishSignal.addFunction(this::onDownloadFinish)
        this.textDownloadTask = downloadTask
        downloadTask.headers = this.headers
        add(downloadTask)
    }

    private fun onDownloadFinish(e: Event) {
        val task = (e as TaskEvent).task as TextTask
        // Detaches the listener so each download task's finish is handled once.
        task.onFinishSignal.removeFunction(this::onDownloadFinish)

        // A failed download adds no parse task.
        if (!task.isSuccess()) return

        // A mismatch is only recorded; parsing still goes ahead with the finished task's text.
        if (task != textDownloadTask) {
            CrashReporter.setString("url", url)
            logInfo("JsonDownloadTask.onDownloadFinish(), task=" + task.hashCode() + ", textDownloadTask=" + (textDownloadTask?.hashCode() ?: 0))
            CrashReporter.recordException(java.lang.IllegalStateException("textDownloadTask and task mismatch"))
        }
        val text = checkNotNull(task.text)
        if (Config.crashReportingEnabled) {
            debugText = text
        }

        // Kept only when the constructor asked for the raw text.
        if (textResultNeeded) {
            this.text = text
        }

        val parseTask = JsonParseTask(this, text)
        add(parseTask)
    }

    override fun doInit() {
        getWorkerThread().checkThread()
        load(manual)
    }

    override fun doRetry(manual: Boolean) {
        logInfo("JsonDownloadTask.doRetry(), url=$url")
        load(manual)
    }

    /**
     * Returns null when json is absent or is not an object.
     */
    val jsonObject: JsonObject?
        get() {
            val json = this.json
            return if (json !is JsonObject) null else json?.let { it.jsonObject }
    }

    fun debugGetData(): String? {
        return debugText
    }

    protected open fun doJsonComplete() {
        // override me
    }

    /**
     * Unlike jsonObject, this getter throws when json is present but is not an array.
     */
    val jsonArray: JsonArray?
        get() = json?.let { it.jsonArray }

    /**
     * Keeps the parsed element in its own field and copies it to host only when it finishes
     * successfully.
     */
    inner class JsonParseTask(private val host: JsonDownloadTask, private val text: String) : CoroutineTask(getTaskScheduler()) {
        private var json: JsonElement? = null

        override fun doRun() {

            val json: JsonElement?

            try {
                json = JsonHelper.parseElement(text)
                this.json = json
            } catch (e: SerializationException) {
                errorFinish(RsError("loadError", Strings.translate("Error"), e.message))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("loadError", Strings.translate("Error"), e.message))
                return
            }
            // A null result from JsonHelper.parseElement is treated as a load error.
            if (json == null) {
                errorFinish(RsError("loadError", Strings.translate("Error"), "json is null"))
                return
            }


            // Only objects are checked for a server error; arrays and primitives pass unchecked.
            if (json is JsonObject) {
                val jo = json as JsonObject
                checkNotNull(json) { "json is null, url=$url" }
                val error = extractError(jo)
                if (error != null) {
                    logError(this@JsonDownloadTask.name + ", server error: " + error)
                    errorFinish(error)
                    return
                }
            }
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            // On failure host.json keeps its earlier value and doJsonComplete does not run.
            if (!isSuccess) return

            host.json = json
            host.doJsonComplete()
        }
    }

    companion object {

        /**
         * Recognises two error forms: a "result" string equal to "failure", which gives an error
         * carrying the whole json pretty-printed as its internal message, or an object under
         * "error" whose "$t" string becomes the internal message. Example: {"error":{"$t":"x"}}
         * gives internalMessage "x"; {"error":"x"} returns null because the node is not an object.
         */
        fun extractError(json: JsonObject): RsError? {
            var errorString: String? = JsonHelper.getStringOrNull(json, "result")
            if (errorString != null && errorString == "failure") {
                val error = RsError("error", Strings.translate("Update error"))
                error.internalMessage = JsonHelper.encodePretty(json)
                return error
            }

            var node: JsonElement? = JsonHelper.getByPath(json, "error")
            if (node == null || node !is JsonObject) return null
            errorString = JsonHelper.getStringOrNull(node, "\$t")
            val error = RsError("error", Strings.translate("Update error"))
            error.internalMessage = errorString
            return error
        }
    }
}
