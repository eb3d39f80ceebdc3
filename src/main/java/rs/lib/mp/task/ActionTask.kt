/*
 * Task that passes itself to the optional action on start and leaves finishing to that action.
 */
package rs.lib.mp.task

class ActionTask @JvmOverloads constructor(private val action: TaskAction? = null) : Task2() {

    override fun doStart() {
        action?.run(this)

    }

    fun interface TaskAction {
        fun run(task: ActionTask)
    }

}
