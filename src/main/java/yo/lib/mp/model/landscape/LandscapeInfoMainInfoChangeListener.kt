package yo.lib.mp.model.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Forwards changes of the main info to this info's thread, skipping changes that came from a thread copy.
 */
class LandscapeInfoMainInfoChangeListener(private val info: LandscapeInfo) : EventListener<Event> {
    override fun onEvent(event: Event?) {
        // Deltas flagged as thread copies are skipped, so a change applied from the thread is not
        // echoed back to it.
        val sentInfo = ((event as DeltaEvent).data as LandscapeInfoDelta).let { if (it.isThreadCopy) return; info.mainInfo.copy() }
        sentInfo.seal()
        // Nothing is posted when there is no thread controller; the sealed copy is then dropped.
        info.threadController?.post {
            info.setContent(sentInfo)
            info.delta?.isThreadCopy = true
        }
    }
}
