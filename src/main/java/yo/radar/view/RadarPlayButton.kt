/*
 * Image button that toggles between play and pause on each click, reporting the chosen action
 * through playSignal or pauseSignal. actionState holds the action the next click will perform.
 * setActionState swaps the icon to match. Dimming and disabling are separate calls, and both
 * signals drop their listeners when the view is detached.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import app.event.Signal
import yo.app.R

class RadarPlayButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageButton(context, attrs, defStyle) {

    @JvmField
    var playSignal: Signal<Any> = Signal()
    @JvmField
    var pauseSignal: Signal<Any> = Signal()

    /**
     * The action the next click performs; the icon always shows this action, not the current
     * playback state.
     */
    private var actionState: PlayAction = PlayAction.ACTION_PLAY

    init {
        setOnClickListener { performAction(actionState) }
        setActionState(PlayAction.ACTION_PLAY)
    }

    /**
     * Dispatches before flipping the state, so listeners run while the icon still shows the action
     * that was clicked.
     */
    private fun performAction(action: PlayAction) {
        when (action) {
            PlayAction.ACTION_PAUSE -> {
                pauseSignal.dispatch()
                setActionState(PlayAction.ACTION_PLAY)
            }
            PlayAction.ACTION_PLAY -> {
                playSignal.dispatch()
                setActionState(PlayAction.ACTION_PAUSE)
            }
        }
    }

    /**
     * Half alpha shows the disabled look, and isEnabled = false stops click handling.
     */
    fun disableButton() {
        alpha = 0.5f
        isEnabled = false
    }

    fun enableButton() {
        alpha = 1.0f
        isEnabled = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        playSignal.removeAll()
        pauseSignal.removeAll()
    }

    /**
     * Changes only the state and icon and dispatches no signal, so callers can match the button to
     * outside playback changes without starting or stopping anything.
     */
    fun setActionState(action: PlayAction) {
        this.actionState = action
        val drawableId: Int = when (action) {
            PlayAction.ACTION_PAUSE -> R.drawable.ic_pause_circle_outline_white_v
            PlayAction.ACTION_PLAY -> R.drawable.ic_play_circle_outline_white_v
        }
        setImageResource(drawableId)
    }

    enum class PlayAction {
        ACTION_PLAY, ACTION_PAUSE
    }
}
