package yo.lib.mp.gl.landscape.core

/**
 * The actions that a landscape controller's host posts for the requests of its landscape: the
 * action posted is run when the landscape asks to open the alarm clock.
 */
class DispatchQueue {
    private val actions = ArrayList<() -> Unit>()

    fun post(action: () -> Unit) {
        actions.add(action)
    }

    fun getOpenAlarmClockAction(): () -> Unit = { actions.toList().forEach { it() } }
}
