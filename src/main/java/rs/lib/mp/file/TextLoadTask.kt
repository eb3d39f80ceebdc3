package rs.lib.mp.file

import rs.lib.mp.task.Task2

/**
 * A task that loads a text; result holds it once loaded.
 */
abstract class TextLoadTask : Task2() {
    var result: String? = null
        protected set
    private var noFileOk = false

    /**
     * When true, a missing file finishes the task without error and without text.
     */
    fun isNoFileOk(): Boolean = noFileOk

    fun setNoFileOk(value: Boolean) {
        noFileOk = value
    }

    fun getText(): String? = result
}
