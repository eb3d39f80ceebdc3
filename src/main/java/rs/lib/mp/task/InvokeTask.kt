/*
 * Task that runs the callback synchronously at start, then finishes.
 */
package rs.lib.mp.task

class InvokeTask(private val callback: () -> Unit) : Task2() {

    override fun doStart() {
        callback()
        done()
    }
}
