/*
 * Deletes the on-disk cache directory of one landscape, located from the short form of its id, as
 * a task on the shared scheduler.
 */
package yo.lib.mp.gl.landscape.core

import app.core2.CrashReporter
import app.core2.taskScheduler
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.FileUtils
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeServer

class DeleteLandscapeTask(private val landscapeId: String) : CoroutineTask(taskScheduler) {
    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val dir = LandscapeServer.resolveCachePath(shortId)
        val file = FileLocation(dir)
        val ok = FileUtils.delete(file)
        if (!ok) {
            // The path is recorded before the exception so the report carries it; doRun does not
            // throw, so a failed delete still lets the task finish.
            CrashReporter.setString("downloadDir", file.path)
            CrashReporter.recordException(IllegalStateException("landscape delete failed"))
        }
    }

    override fun doFinish(e: TaskEvent) {}
}
