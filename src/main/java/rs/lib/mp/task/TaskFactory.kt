package rs.lib.mp.task

/** Builds a task when it is needed, e.g. on the thread that runs it. */
fun interface TaskFactory : TaskBuilder {
    override fun build(): Task
}
