/*
 * Event listener that resumes a coroutine waiting on the channel by offering it Unit; trySend
 * never blocks the event thread.
 */
package app.comments.viewmodel

import kotlinx.coroutines.channels.Channel
import rs.lib.mp.event.Event

class LoadCommenterResumeCallback(private val channel: Channel<Unit>) :
    (Event) -> Unit {
    override fun invoke(event: Event) {
        channel.trySend(Unit)
    }

}
