package fenneren

import rs.lib.mp.event.Event

/**
 * Forwards option-change events to a FenneRenView; receiver must be one or the call throws.
 */
internal class OptionsChangeFunction(
    private val receiver: Any
) : Function1<Event?, Unit> {
    fun onOptionsChange2(e: Event?) {
        (receiver as FenneRenView).onOptionsChange(e)
    }

    override fun invoke(p1: Event?) {
        onOptionsChange2(p1)
    }
}
