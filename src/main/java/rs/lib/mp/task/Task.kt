package rs.lib.mp.task

/**
 * Base of the tasks that are run by ThreadedTask, WrapperTask and composites.
 */
abstract class Task : Task2() {

    fun interface OnFinishCallback : Task2.OnFinishCallback

    fun interface Callback : Task2.Callback

    /**
     * Makes new tasks of one kind.
     */
    abstract class Factory {
        abstract fun create(): Task
    }
}
