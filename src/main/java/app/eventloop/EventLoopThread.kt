/*
 * Runs callbacks on the thread returned by expectedThread(), keeping delayed ones in two parallel
 * lists, callbacks and eventTimes, ordered by due time in milliseconds. runWithDelay inserts into
 * both lists at the same index, processCallbacks takes due entries from the front and runs them,
 * and removeCallbacks deletes matching entries from both. The constructor registers the instance
 * with ThreadRegistry, and dispose unregisters it and empties the queues and dispatcher.
 */
package app.eventloop

import app.core2.logError
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.EventDispatcher
import rs.lib.mp.thread.ThreadBase
import rs.lib.mp.thread.ThreadRegistry

abstract class EventLoopThread : ThreadBase {
    private val dispatcher: EventDispatcher
    private val signal: EventSignal<Any?>
    /**
     * Index i here pairs with eventTimes[i]; every add and remove touches both lists at the same
     * index.
     */
    private var callbacks = ArrayList<() -> Unit>()
    private var eventTimes = ArrayList<Long>()

    constructor() : super() {
        this.dispatcher = EventDispatcher(this)
        this.signal = EventSignal<Any?>()

        ThreadRegistry.register(this, expectedThread())
    }

    override fun runOnEventLoop(f: () -> Unit) {
        // After dispose, and when isRunningNow() reports true, f runs at once on the calling
        // thread instead of being queued.
        if (this.isDisposed()) {
            f.invoke()
            return
        }

        if (isRunningNow()) {
            f.invoke()
            return
        }

        enqueue(f)
    }

    override fun dispose() {
        setDisposed(true)
        getDispatcher().clear()
        eventTimes.clear()
        callbacks.clear()

        ThreadRegistry.unregister(this.expectedThread())
    }

    override fun removeCallbacks(f: () -> Unit) {
        if (Thread.currentThread() !== expectedThread() && !isDisposed()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        };

        var safetyLimit = 1000

        // Removes every queued occurrence of f, stopping after 1000 removals.
        while (true) {
            val i = callbacks.indexOf(f)
            if ((i == -1)) {
                break
            }
            callbacks.removeAt(i)
            eventTimes.removeAt(i)

            safetyLimit--
            if (safetyLimit == 0) {
                break
            }
        }

        if ((safetyLimit == 0)) {
            logError("removeCallbacks(), seems like an infinite loop")
        };
    }

    override fun runWithDelay(f: () -> Unit, delay: Long) {
        if (isDisposed()) {
            return
        }

        if (Thread.currentThread() != expectedThread() && !isDisposed()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        };

        val eventTime = System.currentTimeMillis() + delay
        var index = -1
        var n = eventTimes.size

        // Finds the first entry due strictly later than the new one, so equal times keep insertion
        // order: times [100, 200, 300] and eventTime 200 give index 2.
        run {
            var i = 0
            while (i < n) {
                val time = eventTimes[i]
                if ((eventTime < time)) {
                    index = i
                    break
                }
                i++
            }
        }

        if (index == -1) {
            index = n
        }

        callbacks.add(index, f)
        eventTimes.add(index, eventTime)
    }

    override fun processCallbacks() {
        if (Thread.currentThread() !== expectedThread()) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        };

        while (eventTimes.size != 0) {
            val t = eventTimes[0]
            val time = System.currentTimeMillis()
            // Stops at the first entry not yet due; the list is sorted, so nothing after it is due
            // either.
            if ((t > time)) {
                break
            }
            // Both entries are removed before f runs, so f can schedule or remove callbacks
            // without disturbing the head of this loop.
            eventTimes.removeAt(0)
            run {
                val f = callbacks.removeAt(0)
                f.invoke()
            }
        }

        // Dispatched after each pass, whether or not any callback ran.
        getSignal().dispatch(null)
    }

    override fun getSignal(): EventSignal<Any?> {
        return signal
    }

    override fun getDispatcher(): EventDispatcher {
        return dispatcher
    }

}
