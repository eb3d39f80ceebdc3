/*
 * Deletes .json files from the weather cache directory once their last modification is more than
 * seven days old. It runs as a CoroutineTask on the shared task scheduler and logs the file count
 * and each removal.
 */
package app.weather2

import app.core2.getTaskScheduler
import app.core2.logDebug
import app.core2.writeLog
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.weather.WeatherManager
import java.io.File

class WeatherCachePurgeTask : CoroutineTask(getTaskScheduler()) {
    override fun doRun() {
        logDebug(TAG, "doRun")
        val dir = File(WeatherManager.weatherCachePath)
        if (!dir.exists()) return
        val files = dir.listFiles { f -> isCacheFile(f) } ?: return
        writeLog(TAG, "run: ${files.size} files found")
        files.forEach {
            // Seven days is 604,800,000 ms, so a file modified eight days ago is deleted and one
            // from yesterday is kept.
            val removeMs = System.currentTimeMillis() - it.lastModified() > 7 * 24 * 60 * 60 * 1000L
            if (!removeMs) return@forEach
            it.delete()
            writeLog(TAG, "run: removing ${it.name}")
        }
    }

    companion object {
        private const val TAG: String = "WeatherCachePurgeTask"

        private fun isCacheFile(file: File): Boolean {
            val name = file.name
            if (!name.endsWith(".json")) return false
            return true
        }
    }
}
