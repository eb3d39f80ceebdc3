package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * Tells that a new task was launched.
 */
class NewTaskEvent(@JvmField val task: Task2) : Event("newTask")
