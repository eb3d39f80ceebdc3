/*
 * Moves a Moment's local time either instantly or through a short cosine-eased FloatTween, and
 * handles the switch back to live time. goLive() sets isLiveTransitionPending, notifies
 * onLiveTransitionStateChange and animates toward now. When the animation ends, the moment is set
 * live if that flag is set or its time is behind now; the flag is then cleared and listeners are
 * notified again. setTargetLocalTimeMs() chooses between an instant jump and an animation by the
 * whole-hour distance, and dispose() cancels the tween and detaches its listener.
 */
package yo.lib.mp.model.location.moment

import animation.Animation
import animation.AnimationListenerAdapter
import animation.FloatTween
import animation.Interpolators
import animation.PropertyAccessor
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Moment
import app.time.DateTimeUtil

class MomentController(val moment: Moment) {
    private var isDisposing = false
    private val localTimeMsAnimator: FloatTween
    private val localTimeMsAnimatorListener: Animation.Listener
    var onLiveTransitionStateChange = EventSignal<Any>()
    var isLiveTransitionPending = false
        private set

    init {
        // The accessor writes each animated value into the moment and dispatches its change event
        // at once, so listeners see every step.
        localTimeMsAnimator = FloatTween.create(moment, object: PropertyAccessor<Moment, Long>("localTimeMs") {
            override fun get(ob: Moment): Long {
                return ob.localTimeMs
            }

            override fun set(ob: Moment, value: Long) {
                ob.localTimeMs = value
                ob.dispatchChangeIfDirty()
            }
        })
        localTimeMsAnimatorListener = object: AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                // Keeps the end callback from changing the moment once dispose() has begun.
                if (this@MomentController.isDisposing) return
                val nowMs = DateTimeUtil.nowAtOffset(this@MomentController.moment.timeZone)
                // Ending at a time behind the current time at the moment's offset also makes the
                // moment live.
                if (this@MomentController.isLiveTransitionPending || this@MomentController.moment.localTimeMs < nowMs) {
                    this@MomentController.moment.setLive()
                    this@MomentController.moment.dispatchChangeIfDirty()
                }
                this@MomentController.isLiveTransitionPending = false
                this@MomentController.onLiveTransitionStateChange.dispatch(null)
            }
        }
        localTimeMsAnimator.setInterpolator(Interpolators.cosineInterpolator())
        localTimeMsAnimator.addListener(localTimeMsAnimatorListener)
    }

    fun dispose() {
        isDisposing = true
        localTimeMsAnimator.cancel()
        localTimeMsAnimator.removeListener(localTimeMsAnimatorListener)
    }

    /**
     * Animates moment to present time. Can be used to interrupt previous time Animation.
     */
    fun goLive() {
        if (moment.isLive) return
        // Listeners are notified once the pending flag is set, and again when the animation
        // ends.
        isLiveTransitionPending = true
        onLiveTransitionStateChange.dispatch(null)
        val nowMs = DateTimeUtil.nowAtOffset(moment.timeZone)
        setTargetLocalTimeMs(nowMs)
    }

    /**
     * Stops the animation and jumps to the given time; a time in the past makes the moment live.
     */
    fun setInstantLocalTimeMs(localTimeMs: Long) {
        localTimeMsAnimator.cancel()
        val nowMs = DateTimeUtil.nowAtOffset(moment.timeZone)
        // A past time makes the moment live instead of fixing it, and no change event is
        // dispatched in this method.
        if (localTimeMs < nowMs) {
            moment.setLive()
            return
        }
        moment.localTimeMs = localTimeMs
    }

    fun setInstantMoment(moment: Moment) {
        // A live source makes this moment live rather than copying its time; a fixed source still
        // goes live if its time is already past.
        if (moment.isLive) {
            this.moment.setLive()
            return
        }
        val localTimeMs = moment.localTimeMs
        setInstantLocalTimeMs(localTimeMs)
    }

    fun setTargetLocalTimeMs(targetLocalTimeMs: Long) {
        if (localTimeMsAnimator.isRunning()) {
            localTimeMsAnimator.cancel()
        }
        // Integer division truncates toward zero, so a 59-minute gap gives 0 and a 12 h 59 min gap
        // gives 12, which then animates in full.
        val hoursDiff = (targetLocalTimeMs - moment.localTimeMs) / 3600000L
        // Gaps under one hour skip the animation; during a live transition, this path makes the
        // moment live and clears the pending flag without dispatching onLiveTransitionStateChange.
        if (Math.abs(hoursDiff) < 1L) {
            if (!isLiveTransitionPending) {
                setInstantLocalTimeMs(targetLocalTimeMs)
            } else {
                moment.setLive()
                moment.dispatchChangeIfDirty()
                isLiveTransitionPending = false
            }
            return
        }
        // Jumps of more than 12 hours start instantly 12 hours before the target, so at most 12 hours are animated
        if (Math.abs(hoursDiff) > 12) {
            // sign is +1 for forward jumps and -1 for backward ones; for example, a target 30 h
            // ahead first jumps to 18 h ahead, and the remaining 12 h are animated.
            val sign = java.lang.Long.signum(if (hoursDiff < 0) -12L else 12L)
            val instantTargetLocalTimeMs: Long = targetLocalTimeMs - sign * 12L * 3600 * 1000
            setInstantLocalTimeMs(instantTargetLocalTimeMs)
        }

        localTimeMsAnimator.setTargetValue(targetLocalTimeMs)
        // Every animated move takes 350 ms, whatever the distance.
        localTimeMsAnimator.setDuration(350L)
        localTimeMsAnimator.start()
    }

    fun setTargetMoment(moment: Moment) {
        val localTimeMs = moment.localTimeMs
        setTargetLocalTimeMs(localTimeMs)
    }
}
