package app.comments.viewmodel

import f4.f_2
import rs.lib.mp.event.Event

/**
 * Event listener that forwards any event as a Unit signal to `channel`; the event itself is
 * ignored.
 */
class BlockUserResumeCallback(private val channel: f_2<Unit>) :
    (Event) -> Unit {
    override fun invoke(event: Event) {
        channel.trySend(Unit)
    }

}
