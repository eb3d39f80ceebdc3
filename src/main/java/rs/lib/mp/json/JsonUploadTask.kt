/*
 * Posts a JSON body to a url and parses the response as a child task chain. doInit sends an empty
 * body when json is null; otherwise JsonSerializeTask pretty-prints json first, and the post
 * starts only if that succeeds. On a successful post, a non-null response goes to
 * StringToJsonTask. Any parsed object is checked with JsonDownloadTask.extractError, and the
 * parsed value becomes result unless a server error finishes the task.
 */
package rs.lib.mp.json

import app.core2.getWorkerThread
import app.core2.logInfo
import app.download.DownloadTaskFactory
import i18n.Strings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ValueTask

/**
 * JSON upload task
 */
class JsonUploadTask(private val url: String, val json: JsonElement? = null) : CompositeTask() {

    var manual: Boolean = false
        private set
    var result: JsonElement? = null
    private var text: String? = null
    /**
     * Read in load, so setHeaders has to be called before the post is created.
     */
    private var headers: Map<String, String> = kotlin.collections.emptyMap()

    init {
        name = "JsonUploadTask, url=" + url
    }

    private fun addParseTask(text: String?) {
        // A null response adds no parse task, so result stays null.
        if (text == null) return
        val task = StringToJsonTask(text)
        task.onFinishSignal.addOnceFunction {
            // Only objects are checked for a server error; other elements go straight into result.
            if (task.getValue() is JsonObject) {
                val error = JsonDownloadTask.extractError(task.getValue() as JsonObject)
                if (error != null) {
                    errorFinish(error)
                    return@addOnceFunction
                }
            }
            // When parsing failed, getValue is null, so result is set to null.
            result = task.getValue()

        }
        add(task)
    }

    private fun addSerializeTask() {
        val task = JsonSerializeTask()
        task.onFinishSignal.addOnceFunction {
            // A serialization error means no post is ever made.
            if (task.error == null) {
                text = task.getValue()
                load(manual)
            }

        }
        add(task)
    }

    private fun load(manual: Boolean) {
        logInfo(name + ", load: manual=" + manual)
        // text must be set before this point, either by doInit or by the serialize task.
        val downloadTask = DownloadTaskFactory.createPostTextTask(url, checkNotNull(text))
        downloadTask.manual = manual
        downloadTask.errorText = "JsonUploadTask.name=" + name
        downloadTask.exception = constructionStack
        downloadTask.setUserCanRetryAfterError(userCanRetryAfterError)
        downloadTask.headers = headers
        downloadTask.onFinishSignal.addFunction {
            if (downloadTask.isSuccess) {
                addParseTask(downloadTask.response)
            }
        }
        add(downloadTask)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        logInfo(name + " , doFinish: success=" + isSuccess())
    }

    override fun doInit() {
        getWorkerThread().checkThread()
        if (this.json == null) {
            // With no json to send, an empty body is posted.
            text = ""
            load(manual)
            return
        }
        addSerializeTask()
    }

    fun setHeaders(headers: Map<String, String>) {
        this.headers = headers
    }

    class StringToJsonTask(private val text: String) : ValueTask<JsonElement>() {
        /**
         * Stays null until a parse succeeds, so getValue returns null after a failure.
         */
        private var value: JsonElement? = null

        override fun doRun() {
            try {
                setValue(JsonHelper.parseElement(text))
            } catch (e: Exception) {
                errorFinish(RsError("loadError", Strings.translate("Error"), e.message))
            }
        }

        override fun getValue(): JsonElement? {
            return value
        }

        fun setValue(value: JsonElement?) {
            this.value = value
        }

    }

    inner class JsonSerializeTask : ValueTask<String>() {
        private var value: String = ""

        override fun doRun() {
            logInfo(name + ", serializing json")
            try {
                // Serializes the outer task's json; the empty-string initial value remains when
                // this throws.
                setValue(JsonHelper.encodePretty(json))
            } catch (e: Exception) {
                errorFinish(RsError("loadError", Strings.translate("Error"), e.message))
            }

        }

        override fun getValue(): String {
            return value
        }

        fun setValue(value: String) {
            this.value = value
        }
    }
}
