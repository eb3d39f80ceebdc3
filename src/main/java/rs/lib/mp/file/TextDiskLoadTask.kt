/*
 * Loads text from a file on disk or from the app assets, choosing the source from a path prefix in
 * the constructor. doStart hands the work to an inner CoroutineTask on the task scheduler. Its
 * doRun reads the text and passes it to onTextLoaded, and its doFinish turns its own outcome into
 * done or errorFinish of the outer task. When isNoFileOk is true, a missing file counts as success
 * with no result set.
 */
package rs.lib.mp.file

import app.core2.AppContext
import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.logError
import app.core2.writeLog
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import java.io.File
import java.io.IOException

/**
 * Loads text from a file, the cache directory or the assets folder
 */
open class TextDiskLoadTask(path: String) : TextLoadTask() {

    private lateinit var loadTask: DiskLoadTask
    private var file: File? = null
    private var assetsPath: String? = null

    init {
        if (path.startsWith("cache://")) {
            val cachePath = path.removePrefix("cache://")
            val context = AppContext.instance.context
            file = File("${context.cacheDir}/${cachePath}")
        } else if (path.startsWith("assets://")) {
            assetsPath = path.removePrefix("assets://")
        } else {
            file = File(path)
        }
    }

    override fun doStart() {
        val task: DiskLoadTask
        // Copied to a local val so the smart cast to non-null holds.
        val file = file
        if (file != null) {
            // Checked here as well, so a missing optional file finishes without scheduling any
            // work.
            if (isNoFileOk() && !file.exists()) {
                done()
                return
            }
            task = DiskLoadTask(file)
        }
        else {
            task = DiskLoadTask(assetsPath)
        }
        loadTask = task
        task.start()
    }

    override fun doCancel() {
        loadTask.cancel()
    }

    /**
     * Stores the text as the result. It is called from the inner task's doRun, and subclasses can
     * override it to process the text.
     */
    protected open fun onTextLoaded(text:String) {
        result = text
    }

    override fun toString(): String {
        return "TextDiskLoadTask, assetsPath=$assetsPath"
    }

    private inner class DiskLoadTask: CoroutineTask {

        constructor(file: File): super(getTaskScheduler()) {
            this@TextDiskLoadTask.file = file
        }

        constructor(assetsPath: String?): super(getTaskScheduler()) {
            this@TextDiskLoadTask.assetsPath = assetsPath
        }

        /**
         * Relays the inner outcome. If cancelled, it returns without touching the outer task; an
         * error is passed on; otherwise the outer task is done.
         */
        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isCancelled) return
            val e = error;
            if (e != null) {
                this@TextDiskLoadTask.errorFinish(e)
                return
            }
            this@TextDiskLoadTask.done()
        }

        override fun doRun() {
            var ioException:IOException? = null
            try {
                val p = assetsPath
                if (p != null) {
                    writeLog("TextDiskLoadTask", "run: $assetsPath")
                    val context = AppContext.instance.context
                    val mgr = context.assets
                    val istream = mgr.open(p)
                    val size = istream.available()
                    val bytes = ByteArray(size)
                    istream.read(bytes)
                    onTextLoaded(String(bytes))
                    try {
                        istream.close()
                    }
                    catch (e:IOException) {
                        ioException = e
                        CrashReporter.recordException(e)
                    }
                }
                else {
                    val file = this@TextDiskLoadTask.file ?: return
                    writeLog("TextDiskLoadTask", "run: ${file.absolutePath}")
                    // Here done and errorFinish belong to the inner task, and its doFinish carries
                    // them to the outer one. A missing file is an error unless isNoFileOk.
                    if (!file.exists()) {
                        if (this@TextDiskLoadTask.isNoFileOk()) {
                            done()
                            return
                        }
                        errorFinish(RsError("error", Strings.get("Error"), null))
                        return
                    }
                    // A null text from the reader is treated as a failed read.
                    val text = StreamTextReader.readFileText(file)
                    if (text == null) {
                        errorFinish(RsError("error", Strings.get("Error")));
                        return
                    }
                    onTextLoaded(text)
                }
            }
            catch (e:IOException) {
                ioException = e
                logError("Failed loading json, path: ${assetsPath}, e...\n$e".trimIndent())
            }
            // Any IOException finishes the inner task with an error carrying its message. This
            // includes one from closing the asset stream after the text was already passed on.
            if (ioException != null) {
                errorFinish(RsError("error", Strings.get("Error"), ioException.message))
            }
        }
    }

}
