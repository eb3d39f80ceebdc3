/*
 * Keeps a reference-counted table of bitmaps keyed by path or by "res:<id>", all of it accessed on
 * the worker thread. requestPath and requestResource create or count an entry, a BitmapLoadTask
 * then attaches itself through onLoadTaskStart, and onLoadTaskFinish stores the loaded bitmap on
 * the entry or releases it if nobody still wants it. release lowers the count and, at zero,
 * cancels any running load, releases the bitmap and drops the entry.
 */
package app.bitmap

import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo

object BitmapManager {
    var logEnabled = false
    /**
     * A LinkedHashMap keeps insertion order, so describeItems lists keys in the order they were
     * first requested.
     */
    private val items: MutableMap<String, BitmapItem> = LinkedHashMap()
    /**
     * Undoes one request for key; the entry and its bitmap live until every request has been
     * released.
     */
    private fun release(key:String) {
        getWorkerThread().checkThread()
        val items = BitmapManager.items
        val item = items.get(key)
        if (item == null) {
            logError("item is null, key=$key")
            return
        }
        // A release without a matching request is logged and ignored, so the count never goes
        // below zero.
        if (item.requestCount < 1) {
            logError("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", key=" + key)
            return
        }
        item.requestCount -= 1
        val bitmap = item.bitmap
        val task = item.task
        if (logEnabled) {
            logInfo("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + task + ", item.bitmap=" + bitmap)
        }
        // For example, two requests followed by two releases reach zero here on the second
        // release, and only then is anything freed.
        if (item.requestCount == 0) {
            if (task != null) {
                logInfo("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=$key")
                // Cancellation is posted to the worker thread rather than done inline, and only
                // applies if the task is still running at that point.
                getWorkerThread().post {
                    logInfo("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key + ", task.isRunning()=" + task.isRunning)
                    if (task.isRunning) {
                        task.cancel()
                    }
                }
            }
            if (bitmap != null) {
                bitmap.release(key)
                if (logEnabled) {
                    logInfo("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, key=" + key)
                }
                item.bitmap = null
            }
            // Once removed, a later onLoadTaskFinish for this key finds no item and releases the
            // bitmap it brings.
            items.remove(key)
        }
    }
    fun getTaskByResourceId(resourceId:Int):BitmapLoadTask? {
        getWorkerThread().checkThread()
        val key = keyForResource(resourceId)
        val item = items.get(key) ?: return null
        return item.task
    }
    fun getTaskByPath(path:String):BitmapLoadTask? {
        getWorkerThread().checkThread()
        val item = items.get(path) ?: return null
        return item.task
    }
    val isLogEnabled: Boolean
        get() = logEnabled
    @JvmStatic
    fun describeItems(): String {
        getWorkerThread().checkThread()
        val inventory = StringBuilder()
        for (entry in this.items.entries) {
            inventory.append(entry.key + "(" + entry.value.requestCount + ") ")
        }
        return inventory.toString()
    }
    @JvmStatic
    fun hasItems(): Boolean {
        getWorkerThread().checkThread()
        return !this.items.isEmpty()
    }
    @JvmStatic
    fun keyForResource(resourceId:Int):String {
        return "res:" + resourceId
    }
    fun getBitmapByResourceId(resourceId:Int):BaseBitmap? {
        getWorkerThread().checkThread()
        val key = keyForResource(resourceId)
        val item = items.get(key) ?: return null
        val bitmap = item.bitmap
        // Handing out a bitmap that was already released throws, with the key recorded for the
        // crash report.
        if (bitmap != null && bitmap.isReleased) {
            CrashReporter.setString("key", key)
            throw IllegalStateException("bitmap released")
        }
        return item.bitmap
    }
    fun getBitmapByPath(path:String): BaseBitmap? {
        getWorkerThread().checkThread()
        val item = items.get(path) ?: return null
        return item.bitmap
    }
    /**
     * Called by BitmapLoadTask both from doFinish and when a cancelled load completes; it decides
     * who owns the loaded bitmap.
     */
    fun onLoadTaskFinish(task: BitmapLoadTask) {
        getWorkerThread().checkThread()
        val key = task.key
        if (logEnabled) {
            logInfo("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled)
        }
        val items = BitmapManager.items
        val item = items.get(key)
        val bitmap: BaseBitmap? = task.bitmap
        if (task.isCancelled || task.error != null) {
            // The task reference is cleared only if it is still this task, so a newer task
            // registered under the same key is left in place.
            if (item != null && item.task === task) {
                item.task = null
            }
            return
        }
        if (bitmap == null) {
            CrashReporter.setString("key", key)
            CrashReporter.recordException(IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"))
            return
        }
        if (bitmap.isReleased) {
            CrashReporter.setString("key", key)
            throw IllegalStateException("bitmap is released")
        }
        // No entry means every request was released while loading, so the new bitmap has no owner
        // and is released at once.
        if (item == null) {
            bitmap.release(key)
            return
        }
        item.task = null
        if (item.requestCount == 0) {
            bitmap.release(key)
            if (logEnabled) {
                val bitmap2: BaseBitmap = checkNotNull(item.bitmap)
                logInfo("bitmap released " + bitmap2.width + "x" + bitmap2.height + ", " + bitmap2.width * bitmap2.height * 4 / 1000 / 1000 + " MB, key=" + key)
            }
            items.remove(key)
        } else {
            // The entry takes ownership of the bitmap until its count reaches zero in release.
            item.bitmap = bitmap
        }
    }
    fun onLoadTaskStart(task: BitmapLoadTask) {
        getWorkerThread().checkThread()
        val key = task.key
        if (logEnabled) {
            logInfo("BitmapManager.onLoadTaskStart(), key=$key")
        }
        // Throws if no request created the entry first, so loads must be requested before they are
        // started.
        val item = checkNotNull(items.get(key))
        item.task = task
    }
    fun releaseResource(resourceId:Int) {
        getWorkerThread().checkThread()
        release(keyForResource(resourceId))
    }
    fun releasePath(path:String) {
        getWorkerThread().checkThread()
        release(path)
    }
    /**
     * Only creates or counts the entry; loading the bitmap is left to a BitmapLoadTask.
     */
    fun requestResource(resourceId:Int) {
        getWorkerThread().checkThread()
        val key = keyForResource(resourceId)
        val items = BitmapManager.items
        var item = items.get(key)
        if (item == null) {
            item = BitmapItem()
            items.put(key, item)
        }
        item.requestCount += 1
        if (logEnabled) {
            logInfo("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount)
        }
    }
    fun requestPath(path:String) {
        getWorkerThread().checkThread()
        val key = path
        val items = BitmapManager.items
        var item = items.get(key)
        if (item == null) {
            item = BitmapItem()
            items.put(key, item)
        }
        item.requestCount += 1
        if (logEnabled) {
            logInfo("requestBitmap(), path=" + path + ", counter=" + item.requestCount)
        }
    }
    /**
     * Holds, per key, the in-flight load task, the loaded bitmap once finished, and the number of
     * outstanding requests.
     */
    private class BitmapItem {
        var task: BitmapLoadTask? = null
        var bitmap: BaseBitmap? = null
        var requestCount = 0
    }
}
