/*
 * Records expiration times for app data files: a path plus an age or an absolute time is formatted
 * as a date string and written to the options database by a task started on the task scheduler.
 */
package yo.lib.mp.model.appdata

import app.core2.getTaskScheduler
import app.time.DateTimeUtil
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class AppdataRepository {

    fun markFileUsage(filePath: String, ageMs: Long) {
        setFileExpirationGmt(filePath, DateTimeUtil.now() + ageMs)
    }

    fun setFileExpirationGmt(filePath: String, expirationMs: Long) {
        // A null format result throws rather than storing a row without a date.
        val gmtString = DateTimeUtil.formatDateTime(expirationMs) ?: error("gmtString is null")
        InsertTask(filePath, gmtString).start()
    }

    private class InsertTask(private val filePath: String, private val expirationGmt: String): CoroutineTask(getTaskScheduler()) {

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.appdataFilesQueries.insertFile(filePath, expirationGmt)
        }
    }

    companion object {
        // 7 days
        const val LANDSCAPE_EXPIRATION_AGE_MS = 604800000L
        const val TEXTURE_EXPIRATION_AGE_MS = 604800000L
    }
}
