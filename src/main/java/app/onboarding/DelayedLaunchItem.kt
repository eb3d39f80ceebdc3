/*
 * Tutorial guide step that calls onLaunch once the screen has been left untouched for a delay, and
 * each touch restarts the countdown. onStart registers the touch listener and either launches at
 * once, when launchRequested is set, or calls updateTimer. onShow and onHide call updateTimer
 * again, so a running timer exists only while the guide is not paused. The timer's changeEvent
 * reaches launchListener, which marks the item launched and calls onLaunch. onStop detaches the
 * listener and drops the timer.
 */
package app.onboarding

import app.core2.Config
import app.scale.TutorialGuide
import app.time.DelayTimer
import app.window.GuideController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayEvent

abstract class DelayedLaunchItem(host: GuideController) : TutorialGuide(host) {
    private var timer: DelayTimer? = null
    private var myIsLaunched = false
    /**
     * Paused is read from the base class's conditionMet, so it can change between calls, and
     * updateTimer reacts to it.
     */
    private val myIsPaused get() = conditionMet

    /**
     * If true, [onStart] launches right away instead of starting the delay timer.
     */
    @JvmField
    var launchRequested: Boolean = false

    override fun onFinish() {
        // do nothing
    }

    /**
     * Restarts the delay timer when the user touches the screen.
     */
    private val viewTouchListener = object : EventListener<DisplayEvent> {
        override fun onEvent(value: DisplayEvent) {
            log += """
            doViewTouch(), myTimer=$timer, myIsLaunched=${isLaunched()}, paused=${window.isPaused}
            
            """.trimIndent()
            // Touches are ignored after launch and while paused.
            if (!isLaunched() && !myIsPaused) {
                if (timer == null) {
                    // A missing timer in this state throws only when crash reporting is enabled,
                    // and otherwise the touch is ignored.
                    if (Config.crashReportingEnabled) {
                        throw RuntimeException(
                            """
    myTimer is null. this=$this, myIsDisposing=$isDisposing, myIsCancelled=${!active}, myIsRunning=$active
    log...$log
    """.trimIndent()
                        )
                    }
                    return
                }
                val timer = checkNotNull(timer)
                // Cancelling and then starting again makes the countdown begin anew, so a touch 4
                // seconds in pushes the launch to 5 seconds after that touch.
                timer.cancel()
                timer.start()
            }
        }
    }

    /**
     * Timer finished listener.
     */
    private val launchListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Timer events are ignored while paused.
            if (myIsPaused) {
                return
            }
            // A second timer event after launch is treated as an error and carries the accumulated
            // log.
            if (isLaunched()) throw IllegalStateException("Already launched, log...\n$log")
            myIsLaunched = true
            onLaunch()
        }
    }

    private fun updateTimer() {
        // Waiting means there is no timer or the timer is not running.
        val isWaiting = if (timer != null) !timer!!.isRunning else true
        // There are four cases. Paused and waiting: nothing happens. Not paused and waiting: a
        // timer is created. Paused with a running timer: the timer is torn down. Not paused with a
        // running timer: nothing happens.
        if (myIsPaused == isWaiting) return
        if (isWaiting) {
            // Reaching here with a timer that exists but is not running throws, rather than making
            // a second timer.
            if (timer != null) throw IllegalStateException("myTimer is already created")
            val timer = createTimer()
            timer.changeEvent.add(launchListener)
            timer.start()
            this.timer = timer
        }
        else {
            if (timer == null) {
                return
            }
            // The listener is detached before stop, so the discarded timer can no longer reach
            // launchListener.
            this.timer!!.changeEvent.remove (launchListener)
            this.timer!!.stop ()
            this.timer = null
        }
    }

    protected abstract fun onLaunch()

    override fun onStop() {
        // The touch listener is removed first, even when no timer exists.
        window.glView.pixiStage.onMotion.remove(viewTouchListener)
        log += "doFinish(), myTimer=$timer\n"
        if (timer == null) return
        val timer = checkNotNull(timer)
        timer.stop()
        timer.changeEvent.remove(launchListener)
        this.timer = null
    }

    override fun onShow() {
        log += "doPaused(), myTimer=$timer\n"
        // Once launched, showing and hiding leave the timer alone.
        if (myIsLaunched) {
            return
        }
        updateTimer()
    }

    override fun onHide() {
        log += "doResumed(), launched=$myIsLaunched, myTimer=$timer\n"
        if (myIsLaunched) {
            return
        }
        updateTimer()
    }

    override fun onStart() {
        window.glView.pixiStage.onMotion.add(viewTouchListener)
        log += "doStart(), paused=$myIsPaused\n"
        // An immediate launch skips the timer entirely, and the touch listener stays registered
        // but ignores touches because the item is already launched.
        if (launchRequested) {
            myIsLaunched = true
            onLaunch()
            return
        }
        updateTimer()
    }

    fun isLaunched(): Boolean {
        return myIsLaunched
    }

    /**
     * Creates the 5 second delay timer.
     */
    private fun createTimer(): DelayTimer {
        return DelayTimer(5000, 1)
    }

    /**
     * Every lifecycle callback appends a trace line here, the text is put into exception messages,
     * and nothing in this class clears it.
     */
    @JvmField
    protected var log = ""

    companion object
}
