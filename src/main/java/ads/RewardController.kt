package ads

import android.app.Activity
import app.event.Signal
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

/**
 * Plays the app's rewarded video for a paid feature and reports through finishEvent how it ended:
 * status 5 when no video is ready, so nothing is granted; 6 when the video closed without having
 * been shown; 1 when it was shown and closed.
 */
class RewardController(private val activity: Activity) {
    class FinishEvent(val status: LoadStatus)

    val finishEvent = Signal<FinishEvent>()
    private var isShown = false

    private val owner: RewardedVideoOwner
        get() = YoModel.ad.rewardedVideoOwner

    private val shownListener = EventListener<Any?> { isShown = true }
    private val closedListener = EventListener<Any?> { finish(if (isShown) 1 else 6) }

    fun show() {
        val owner = owner
        if (!owner.isReady) {
            finish(5)
            return
        }
        isShown = false
        owner.shownSignal.add(shownListener)
        owner.closedSignal.add(closedListener)
        owner.show(activity)
    }

    private fun finish(state: Int) {
        finishEvent.dispatch(FinishEvent(LoadStatus(state)))
    }

    fun onPause() = owner.pause()

    fun onResume() = owner.resume()

    fun dispose() {
        owner.shownSignal.remove(shownListener)
        owner.closedSignal.remove(closedListener)
    }
}
