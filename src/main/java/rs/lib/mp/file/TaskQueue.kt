package rs.lib.mp.file

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.WrapperTask

object TaskQueue {
	val purgeQueue = CompositeTask()
	private var purgeTask: Task2? = null
	private var lastTask: Task2? = null

	init {
		purgeQueue.isWatcher = true
	}

	/**
	 * Adds a running task to the queue that has to finish before a purge may start.
	 */
	fun enqueue(task: Task2) {
		// Only running tasks are accepted; the task text is recorded for the crash report before
		// throwing.
		if (!task.isRunning) {
			CrashReporter.setString("task", task.toString())
			throw IllegalStateException("Task is not running")
		}
		purgeQueue.add(task)
	}

	/**
	 * Schedules the purge task. It starts only after all queued file tasks have finished,
	 * because they may still reference the files.
	 */
	fun schedulePurge(task: Task2) {
		// Only the latest scheduled purge runs; a previously scheduled one is cancelled.
		purgeTask?.cancel()
		purgeTask = task
		if (!purgeQueue.isRunning) {
			runPurge()
		} else {
			purgeQueue.onFinishSignal.add(object : EventListener<Event> {
				override
				fun onEvent(event: Event) {
					if (TaskQueue.purgeTask !== task) return
					runPurge()
				}
			})
		}
	}

	private fun runPurge() {
		logInfo("FilePurgeManager.purge()")
		// The purge task must be fresh: neither started nor finished.
		val purgeTask = checkNotNull(purgeTask)
		if (purgeTask.isRunning) {
			throw IllegalStateException("purge task running")
		}
		if (purgeTask.isFinished) {
			throw IllegalStateException("purge task finished")
		}
		purgeTask.onFinishSignal.add(object : EventListener<Event> {
			override
			fun onEvent(event: Event) {
				logInfo("FilePurgeManager, purge finished")
				// Clears the slot so createPurgeTimeout() returns null once the purge has
				// finished.
				TaskQueue.purgeTask = null
			}
		})
		purgeTask.start()
	}

	/**
	 * Creates a task that waits up to 5 seconds for the scheduled purge to finish.
	 * @return null when no purge is scheduled
	 */
	fun createPurgeTimeout(): WrapperTask? {
		val purgeTask = purgeTask
		if (purgeTask == null) return null
		// Waits up to 5000 ms for the purge task.
		val purgeTimeout = WrapperTask(5000, purgeTask!!)
		purgeTimeout.finishWhenIdle = true
		purgeTimeout.resultSignal.add(object : EventListener<Any> {
			override
			fun onEvent(event: Any) {
				// Any result is treated as a timeout: rethrown when crash reporting is enabled,
				// otherwise only logged.
				val e = IllegalStateException("File purge timeout")
				if (Config.crashReportingEnabled) throw e

				CrashReporter.recordException(e)
			}
		})
		return purgeTimeout
	}

	/**
	 * Records the task that later queued tasks wait for.
	 */
	fun addToQueue(task: Task2) {
		lastTask = task
	}

	/**
	 * The last queued task while it has not finished, else null.
	 */
	fun getLastTask(): Task2? = lastTask?.takeIf { !it.isFinished }

	val instance: TaskQueue
		get() = this

	fun add(task: Task2) = addToQueue(task)

	/**
	 * Takes the queued task, when it is a Task that has not finished, for a new file task to wait
	 * for; the queue then no longer holds it.
	 */
	fun takeCached(): Task? {
		val task = getLastTask() as? Task ?: return null
		lastTask = null
		return task
	}

	/** The queued task that a new file task waits for, if one is still running. */
	fun nextTask(): Task2? = getLastTask()
}
