package animation

/**
 * A running change over time that tells its listeners when it starts, ends or is cancelled.
 */
abstract class Animation {
    interface Listener {
        fun onAnimationStart(animation: Animation)
        fun onAnimationEnd(animation: Animation)
        fun onAnimationCancel(animation: Animation)
    }

    protected val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    abstract fun start()

    abstract fun cancel()

    abstract fun isRunning(): Boolean
}
