package rs.lib.mp.task

/**
 * Tells that a new task was launched; a task event whose target is the task.
 */
class NewTaskEvent(task: Task2) : TaskEvent("newTask") {
    init {
        target = task
    }
}
