/*
 * Maps each url to at most one FileLoadTask so that loads can share it. The plain HashMap is
 * touched only after a worker-thread check.
 */
package rs.lib.mp.file

import app.core2.getWorkerThread

object FileTaskRegistry {

    private val tasksByUrl: MutableMap<String, FileLoadTask> = HashMap()

    fun getTask (url:String):FileLoadTask? {
        getWorkerThread().verifyThread()
        return tasksByUrl[url]
    }

    fun removeTask(task: FileLoadTask) {
        getWorkerThread().verifyThread()
        val url = task.url
        // Removes the entry only if this exact task is still registered, so it cannot evict a
        // newer task for the same url.
        if (tasksByUrl[url] === task) {
            tasksByUrl.remove(url)
        }
    }

    fun addTask (task: FileLoadTask) {
        getWorkerThread().verifyThread()
        val url = task.url
        tasksByUrl[url] = task
    }
}
