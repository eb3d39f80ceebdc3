/*
 * Horizontal bar that holds the radar play button and the timeline seek bar, and lets drags in the
 * margins around the seek bar track move the timeline. When interceptEnabled is set,
 * onInterceptTouchEvent tests an ACTION_DOWN with isTouchOnSeekArea and, on a match, takes the
 * gesture and sets dragging. The rest of the gesture then reaches handleTouch through the bar's
 * own touch listener, which seeks to each DOWN or MOVE point and refreshes the seek bar on UP.
 * Child views are looked up by id on each access.
 */
package yo.radar.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import app.logging.DebugLog
import yo.app.R

class RadarTimeControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Set only by an intercepted ACTION_DOWN; handleTouch ignores everything while it is false,
     * and any ACTION_UP clears it.
     */
    private var dragging: Boolean = false
    private var interceptEnabled: Boolean = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        LayoutInflater.from(context).inflate(R.layout.view_radar_time_control_bar, this, true)
        setOnTouchListener { _, event -> handleTouch(event) }
    }

    @get:SuppressLint("WrongViewCast")
    private val seekBarSection: View
        get() = findViewById(R.id.seek_bar_section)

    /**
     * Uses raw screen coordinates to match zones around the track: above or below it within the
     * axis span, or to its left or right within the seek bar section's height. A touch on the
     * track itself matches none of them, so the SeekBar handles it, and a touch on the weather
     * retry control is excluded first.
     */
    private fun isTouchOnSeekArea(ev: MotionEvent): Boolean {
        if (timeLineSeekBar.isTouchOnWeatherRetry(ev)) {
            return false
        }
        // Local result flag; it shadows the field of the same name and leaves that field
        // unchanged.
        var dragging = false
        val seekBar = timeLineSeekBar.seekBarWithLabel.seekBar

        // Get this bar's coordinates relative to screen in pixels
        val sectionLocation = IntArray(2)
        this.getLocationOnScreen(sectionLocation)

        // Left and top edges of the seek bar track on screen in pixels
        val seekLocation = IntArray(2)
        seekBar.getLocationOnScreen(seekLocation)
        // Adds the padding so the edge is where the track starts, not where the SeekBar view
        // starts.
        val seekBarLeftEdge = seekLocation[0] + seekBar.paddingLeft
        val seekBarTopEdge = seekLocation[1] + seekBar.paddingTop

        // Between the bar's top edge and the track's top edge.
        val touchedAboveTheSeekBar = ev.rawY < seekBarTopEdge && ev.rawY > sectionLocation[1]
        val touchedInsideEndsOFSeekBarAxis = ev.rawX > seekBarLeftEdge &&
                ev.rawX < seekBarLeftEdge + timeLineSeekBar.seekBarWithLabel.axisWidth
        // The lower limit is measured from the track top by this bar's full height, not from the
        // bar's own bottom edge.
        val touchedBelowTheSeekBar = ev.rawY > seekBarTopEdge + seekBar.height &&
                ev.rawY < seekBarTopEdge + height

        // Get this seekBarSection View coordinates relative to screen is pixels
        val seekSectionLocation = IntArray(2)
        this.seekBarSection.getLocationOnScreen(seekSectionLocation)

        // Both side zones are bounded by the seek bar section, not by this whole bar, so touches
        // on the play button fall outside them.
        val touchedOnLeftSideOfThumb = ev.rawX <= seekBarLeftEdge && ev.rawX >= seekSectionLocation[0]
        val touchedOnRightSideOfThumb = ev.rawX >= seekBarLeftEdge + timeLineSeekBar.seekBarWithLabel.axisWidth
                && ev.rawX <= seekSectionLocation[0] + this.seekBarSection.width
        val touchedInsideVertically = ev.rawY >= seekSectionLocation[1] &&
                ev.rawY <= seekSectionLocation[1] + this.seekBarSection.height

        if ((touchedAboveTheSeekBar && touchedInsideEndsOFSeekBarAxis)
            || (touchedBelowTheSeekBar && touchedInsideEndsOFSeekBarAxis)
            || (touchedOnLeftSideOfThumb && touchedInsideVertically)
            || (touchedOnRightSideOfThumb && touchedInsideVertically)) dragging = true
        return dragging
    }

    fun handleTouch(ev: MotionEvent): Boolean {
        // Don't handle touch if touch started outside of the bar
        if (!dragging) return false

        // Only events inside the margin zones move the thumb; events outside them are not
        // consumed.
        if (isTouchOnSeekArea(ev)) {
            DebugLog.verboseLog(TAG, "onTouch: action=%d", ev.action)
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Resets first so the seek starts from a clean state before jumping to the
                    // touch point.
                    timeLineSeekBar.resetSeekBar()
                    timeLineSeekBar.seekToTouch(ev)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    timeLineSeekBar.seekToTouch(ev)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    dragging = false
                    timeLineSeekBar.refreshSeekBar()
                    return true
                }
            }
        }
        // An UP outside the zones still ends the drag and refreshes, so the drag never stays
        // active after the finger lifts.
        if (ev.action == MotionEvent.ACTION_UP) {
            dragging = false
            timeLineSeekBar.refreshSeekBar()
        }
        return false
    }

    val playButton: RadarPlayButton
        get() = findViewById(R.id.btn_action)

    val timeLineSeekBar: TimeLineSeekBar
        get() = findViewById(R.id.sb_current_time)

    /**
     * Returning true on DOWN routes the rest of the gesture to this bar's touch listener instead
     * of the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Don't intercept anything if we are disabled.
        if (!interceptEnabled) return false

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isTouchOnSeekArea(ev)) {
                    dragging = true
                    DebugLog.verboseLog(TAG, "onInterceptTouchEvent: intercepting action=%d", ev.action)
                    return true
                }
                dragging = false
                return false
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                return false
            }
        }
        // Any other action seen here, such as a move in a gesture that was not taken, clears the
        // drag.
        dragging = false
        return false
    }

    /**
     * GONE instead of INVISIBLE, so the seek bar takes the freed space.
     */
    fun setPlayVisible(visible: Boolean) {
        playButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TAG = "YoRadar::RadarTimeControlBar"
    }
}
