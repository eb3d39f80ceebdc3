/*
 * Tests how EventSignal and the app's Signal deliver events: once listeners, function-reference
 * subscriptions, and listener lists changed while a dispatch is running. Together the cases expect
 * that a listener removed or cleared during a dispatch is not called later in that dispatch. A
 * listener added during a dispatch is first heard on the next one.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Test

class EventSignalTest {
    @Test
    fun onceListenerGetsOneEvent() {
        val signal = EventSignal<String>()
        val got = ArrayList<String>()
        signal.addOnceListener(EventListener { got.add(it) })
        signal.dispatch("a")
        signal.dispatch("b")
        assertEquals(listOf("a"), got)
    }

    @Test
    fun removalDuringDispatchSkipsRemovedAndDefersAdded() {
        val signal = EventSignal<String>()
        val got = ArrayList<String>()
        val second = EventListener<String> { got.add("second:$it") }
        val late = EventListener<String> { got.add("late:$it") }
        lateinit var first: EventListener<String>
        first = EventListener {
            got.add("first:$it")
            // Worked order: on "1" first runs, removes itself and second, and adds late, so second
            // is skipped and late is not called yet; on "2" only late remains, giving first:1 then
            // late:2.
            signal.removeListener(first)
            signal.removeListener(second)
            signal.addListener(late)
        }
        signal.addListener(first)
        signal.addListener(second)
        signal.dispatch("1")
        signal.dispatch("2")
        assertEquals(listOf("first:1", "late:2"), got)
    }

    /** A part subscribes and unsubscribes with ::f, as the ocean's life does to the frame ticker. */
    @Test
    fun functionReferenceUnsubscribes() {
        val signal = EventSignal<String>()
        val got = ArrayList<String>()
        class Part { fun tick(e: String?) { got.add(e!!) } }
        val part = Part()
        // Each part::tick expression makes a new function object, so unsubscribe has to match an
        // equal reference, not the same object, for "b" to be missed.
        signal.subscribe(part::tick)
        signal.dispatch("a")
        signal.unsubscribe(part::tick)
        signal.dispatch("b")
        assertEquals(listOf("a"), got)
    }

    /** A listener that clears the signal while it dispatches: the rest are skipped, none throws. */
    @Test
    fun clearDuringDispatchSkipsTheRest() {
        val signal = EventSignal<String>()
        val got = ArrayList<String>()
        signal.addListener(EventListener { got.add("first:$it"); signal.clear() })
        signal.addListener(EventListener { got.add("second:$it") })
        signal.dispatch("1")
        signal.dispatch("2")
        assertEquals(listOf("first:1"), got)
    }

    /** The same for the app's Signal and its removeAll. */
    @Test
    fun signalRemoveAllDuringDispatchSkipsTheRest() {
        val signal = app.event.Signal<String>()
        val got = ArrayList<String>()
        signal.add(EventListener { got.add("first:$it"); signal.removeAll() })
        signal.add(EventListener { got.add("second:$it") })
        signal.dispatch("1")
        signal.dispatch("2")
        assertEquals(listOf("first:1"), got)
    }
}
