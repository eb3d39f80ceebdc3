/*
 * Saves a string to a path as UTF-8 on the task scheduler through an inner CoroutineTask, which is
 * created with the outer task and started by doStart. The inner doRun writes a sibling temporary
 * file and then swaps it in with renames. Its doFinish maps its own outcome onto done or
 * errorFinish of the outer task. Cancelling the outer task cancels the inner one.
 */
package rs.lib.mp.file

import app.core2.getTaskScheduler
import app.core2.logError
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TextDiskSaveTask(path: String, text: String) : TextSaveTask(path, text) {

    private val saveTask = DiskSaveTask(path, text)

    override fun doCancel() {
        saveTask.cancel()
    }

    override fun doStart() {
        saveTask.start()
    }

    private inner class DiskSaveTask(private val path: String, private val jsonString: String) : CoroutineTask(getTaskScheduler()) {

        /**
         * A cancelled inner task returns without finishing the outer one; otherwise its error or
         * success is passed on.
         */
        override fun doFinish(e: TaskEvent) {
            if (isCancelled) return
            val e = error;
            if (e != null) {
                this@TextDiskSaveTask.errorFinish(e)
                return
            }
            this@TextDiskSaveTask.done()
        }

        // Writes a temporary file first and swaps it in, keeping the previous file as a backup until the rename succeeds
        override fun doRun() {
            var rsError: RsError? = null
            var ioError: IOException? = null
            var generalError: Throwable? = null
            var stream: FileOutputStream? = null
            try {
                // For path /data/a.json, the new text goes to /data/a.json.newFile and the
                // previous file is parked as /data/a.json.oldFile.
                var newFile = File("${path}.newFile")
                if (newFile.exists()) {
                    newFile.delete()
                }
                stream = FileOutputStream(newFile)
                // Write errors are split by kind: an IOException becomes a reported error below,
                // and anything else is rethrown after the stream is closed.
                try {
                    val bytes = jsonString.toByteArray(Charsets.UTF_8)
                    stream.write(bytes)
                    stream.flush()
                    stream.close()
                } catch (e: IOException) {
                    ioError = e
                } catch (e: Throwable) {
                    generalError = e
                }
                // The existing file is touched only after the new text has been fully written and
                // closed.
                if (ioError == null && generalError == null) {
                    var oldFile: File? = null
                    var file = File("$path")
                    if (file.exists()) {
                        oldFile = File("${path}.oldFile")
                        // An earlier backup is deleted first so the current file can be renamed
                        // onto its name. If either step fails, the save stops with the original
                        // still at path.
                        if (oldFile.exists() && !oldFile.delete()) {
                            errorFinish(RsError("error", "Problem removing old backup file ${oldFile.absolutePath}"))
                            return
                        }
                        if (!file.renameTo(oldFile)) {
                            errorFinish(RsError("error", "Problem creating backup file ${oldFile.absolutePath}"))
                            return
                        }
                    }
                    // If the new file cannot take the final name, the backup is renamed back. If
                    // even that fails, the RuntimeException is caught below as generalError and
                    // rethrown.
                    if (!newFile.renameTo(File("$path"))) {
                        if (oldFile != null) {
                            if (!oldFile.renameTo(file)) {
                                throw  RuntimeException("Problem restoring from old file ${oldFile.absolutePath}")
                            }
                        }
                        errorFinish(RsError("error", "Problem renaming new file ${newFile.absolutePath}"))
                        return
                    }
                    // The backup is discarded only after the swap has succeeded.
                    if (oldFile != null) {
                        oldFile.delete()
                    }
                }
            }
            catch (e:IOException) {
                ioError = e
            } catch (e: Throwable) {
                generalError = e
            }
            // Non-IO failures close the stream if it is open and are rethrown rather than turned
            // into an RsError.
            if (generalError != null) {
                try {
                    stream?.close()
                } catch (e:IOException) {
                }
                throw generalError
            }
            // An IOException is logged and reported with its message. The stream is closed here
            // because a failed write skipped the close above.
            if (ioError != null) {
                rsError = RsError("error", Strings.get("Error"), ioError.message)
                logError("Failed saving dom, path: ${path}, e...\n$ioError")
                try {
                    stream?.close()
                } catch (e:IOException) {
                }
            }
            if (rsError != null) {
                errorFinish(rsError)
            }
        }
    }
}
