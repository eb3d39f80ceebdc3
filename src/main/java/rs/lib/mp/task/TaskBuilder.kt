package rs.lib.mp.task

/**
 * Builds the task that a ThreadedTask runs on its target thread.
 */
fun interface TaskBuilder {
    fun build(): Task2
}
