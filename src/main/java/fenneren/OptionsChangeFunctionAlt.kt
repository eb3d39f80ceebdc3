package fenneren

import rs.lib.mp.event.Event

/**
 * Same forwarding as OptionsChangeFunction; receiver must be a FenneRenView.
 */
internal class OptionsChangeFunctionAlt(
    private val receiver: Any
) : Function1<Event?, Unit> {
    fun onOptionsChange3(e: Event?) {
        (receiver as FenneRenView).onOptionsChange(e)
    }

    override fun invoke(p1: Event?) {
        onOptionsChange3(p1)
    }
}
