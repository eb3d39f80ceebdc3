package app.timebar.temperature

import i18n.Strings
import layout.LayoutContainer
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The time bar: the day of its moment laid across its width, from leftEdge() to the right margin,
 * in local time. Extended, the day takes only part of that width and the rest shows the start of
 * the next day. Its layers (weather icons, temperatures) place what they show through timeToX and
 * xToTime; toLocalX turns a bar x into a layer x (mirrored right to left).
 */
open class Layer(val momentModel: MomentModel) : LayoutContainer() {
    var leftMargin = 0f
    var rightMargin = 0f

    /** The time past the day's end that an extended bar shows, ms. */
    var extensionMs = 6 * HOUR_MS
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    private var extended = false

    val moment: Moment
        get() = momentModel.moment

    val locationModel: Location
        get() = momentModel.location

    val model: Location
        get() = locationModel

    fun isExtended(): Boolean = extended

    fun setExtended(value: Boolean) {
        if (extended == value) return
        extended = value
        invalidateAll()
    }

    /** True while the moment is live (now), when the bar goes on into the next day. */
    fun isLiveMode(): Boolean = moment.isLive

    fun leftEdge(): Float = leftMargin

    /** Pixels per ms. */
    private fun scale(): Float {
        val span = DAY_MS + if (extended) extensionMs else 0L
        return (width - leftMargin - rightMargin) / span
    }

    /** The x of a local time, e.g. the day's noon lies half way across a bar that is not extended. */
    fun timeToX(time: Long): Float = leftEdge() + (time - moment.getDayStartLocal()) * scale()

    /** The local time at x; the inverse of timeToX. */
    fun xToTime(x: Float): Long = moment.getDayStartLocal() + ((x - leftEdge()) / scale()).toLong()

    fun toLocalX(x: Float): Float = if (Strings.isRtl) width - x else x

    companion object {
        private const val HOUR_MS = 3600 * 1000L
        private const val DAY_MS = 24 * HOUR_MS
    }
}
