package app.time

import app.core2.getEventLoop
import app.core2.nowMillis

/**
 * Runs scheduled sound tasks on the event loop once their delay has passed. A task taken out
 * before it is due (cancel, remove, clear, dispose) is run with cancelled = true. While paused
 * (or not active, not running) no task runs and the time left to each task is kept.
 */
class SoundScheduler {
    private val dueTimes = LinkedHashMap<ScheduledTask, Long>()
    private var pausedAt = -1L
    private val tick: () -> Unit = { update() }

    fun schedule(task: ScheduledTask): ScheduledTask {
        dueTimes[task] = (if (pausedAt != -1L) pausedAt else nowMillis()) + task.delay
        arm()
        return task
    }

    fun add(task: ScheduledTask): ScheduledTask = schedule(task)

    fun cancel(task: ScheduledTask) {
        if (dueTimes.remove(task) != null) task.run(true)
    }

    fun remove(task: ScheduledTask) = cancel(task)

    fun clear() {
        val tasks = ArrayList(dueTimes.keys)
        dueTimes.clear()
        for (task in tasks) task.run(true)
    }

    fun dispose() {
        clear()
        getEventLoop().removeCallbacks(tick)
    }

    fun setPaused(value: Boolean) {
        if (value == (pausedAt != -1L)) return
        val now = nowMillis()
        if (value) {
            pausedAt = now
            getEventLoop().removeCallbacks(tick)
            return
        }
        // The pause does not count towards the delays.
        val pause = now - pausedAt
        pausedAt = -1L
        for (entry in dueTimes.entries) entry.setValue(entry.value + pause)
        arm()
    }

    fun setActive(value: Boolean) = setPaused(!value)

    fun setRunning(value: Boolean) = setPaused(!value)

    /**
     * Runs the tasks that are due, then waits for the next one.
     */
    fun update() {
        if (pausedAt != -1L) return
        val now = nowMillis()
        val due = dueTimes.entries.filter { it.value <= now }.map { it.key }
        for (task in due) {
            if (dueTimes.remove(task) != null) task.run(false)
        }
        arm()
    }

    private fun arm() {
        val loop = getEventLoop()
        loop.removeCallbacks(tick)
        if (pausedAt != -1L || dueTimes.isEmpty()) return
        val next = dueTimes.values.minOrNull() ?: return
        loop.runWithDelay(tick, maxOf(0L, next - nowMillis()))
    }
}
