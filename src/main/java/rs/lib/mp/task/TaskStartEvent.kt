package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * Tells that a task was started.
 */
class TaskStartEvent(val task: Task2) : Event(TaskEvent.START_EVENT)
