package app.core2

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

class TaskGate(
    val task: Task2,
) : ReadinessGate() {

    /**
     * Done means the task finished, whatever the outcome.
     */
    override val isDone: Boolean
        get() = task.isFinished

    override fun runWhenReady(onReady: Callback2) {
        // If the task is already done, we can call the callback immediately.
        if (task.isFinished) {
            onReady.run()
            return
        }

        // Otherwise, wait for completion.
        task.onFinishSignal.subscribe(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                onReady.run()
            }
        })

        // An already running task is left alone; only an idle task is started.
        if (!task.isStarted()) {
            task.start()
        }
    }
}
