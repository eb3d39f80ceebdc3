package app.core2

/**
 * Tells whether something that screens wait for (such as the app's model) is ready, and runs a
 * callback once it is. Subclasses say what is waited for: isDone or isReady(), and how the wait
 * starts: runWhenReady() or start().
 */
abstract class ReadinessGate {
    open val isDone: Boolean
        get() = true

    open fun isReady(): Boolean = isDone

    /**
     * Runs onReady now when ready, else once it becomes ready.
     */
    fun whenReady(onReady: Callback2) {
        if (isReady()) {
            onReady.run()
            return
        }
        runWhenReady(onReady)
    }

    open fun runWhenReady(onReady: Callback2) = start(onReady)

    /**
     * Starts or joins the work waited for; callback runs when it is done.
     */
    open fun start(callback: Callback2) = callback.run()
}
