package rs.lib.mp.file

import rs.lib.mp.task.Task2

/**
 * A task that saves text at path.
 */
abstract class TextSaveTask(val path: String, val text: String) : Task2()
