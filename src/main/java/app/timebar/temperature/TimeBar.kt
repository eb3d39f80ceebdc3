package app.timebar.temperature

import app.time.TimeServices
import layout.LayoutContainer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The track of the time bar: the time bar's layer with the skins that the render configuration
 * gives it (background, track and dark skins, behind the content), its marker size and gap, the
 * time stripe, the labels' marker textures, the weather and temperature layers. Laid out across its
 * width: the skins fill it, the weather icons run along its top, the stripe along its bottom with
 * the temperatures above it, and the marker stands at the moment's time; the layers lay out again
 * when the moment moves to another day. A live moment tells no change as time passes: the model's
 * live ticks move the marker and the weather layer's live icon to now.
 */
open class TimeBar(momentModel: MomentModel) : Layer(momentModel) {
    private val timeStripe = TimeStripe()
    private val labels = Labels()
    private val temperatureLayer = TemperatureLayer(this)
    private val weatherLayer = WeatherLayer(this)
    private var layoutDay = 0L
    private val momentListener = EventListener<Event> {
        if (moment.getDayStartLocal() != layoutDay) invalidateAll() else invalidate()
    }
    private val liveListener = EventListener<DeltaEvent> {
        if (moment.isLive) {
            weatherLayer.invalidate()
            momentListener.onEvent(it)
        }
    }
    private var backgroundSkin: DisplayObject? = null
    private var trackSkin: DisplayObject? = null
    private var darkSkin: DisplayObject? = null
    var markerSize = 0f
        private set
    var markerGap = 0f
        private set

    private fun replaceSkin(old: DisplayObject?, value: DisplayObject?, index: Int): DisplayObject? {
        if (old != null && old.parent === this) removeChild(old)
        if (value != null) addChildAt(value, minOf(index, children.size))
        invalidate()
        return value
    }

    fun setBackgroundSkin(value: DisplayObject?) {
        backgroundSkin = replaceSkin(backgroundSkin, value, 0)
    }

    fun setTrackSkin(value: DisplayObject?) {
        trackSkin = replaceSkin(trackSkin, value, 1)
    }

    fun setDarkSkin(value: DisplayObject?) {
        darkSkin = replaceSkin(darkSkin, value, 2)
    }

    fun setMarkerSize(value: Float) {
        markerSize = value
        // The day lies between margins of half the marker, so that at 0:00 and 24:00 the marker, and
        // the icons and labels centred on their times, stay within the bar.
        leftMargin = value / 2
        rightMargin = leftMargin
        invalidate()
    }

    fun setMarkerGap(value: Float) {
        markerGap = value
        invalidate()
    }

    init {
        addChild(weatherLayer)
        addChild(temperatureLayer)
        addChild(timeStripe)
        addChild(labels)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.changeEvent.add(momentListener)
        momentModel.onChange.add(liveListener)
    }

    override fun doStageRemoved() {
        moment.changeEvent.remove(momentListener)
        momentModel.onChange.remove(liveListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        layoutDay = moment.getDayStartLocal()
        for (skin in arrayOf(backgroundSkin, trackSkin, darkSkin)) DisplayUtil.setSizeOf(skin, width, height)
        weatherLayer.width = width
        timeStripe.setBounds(0f, height - timeStripe.height, width, timeStripe.height)
        temperatureLayer.setBounds(0f, timeStripe.y - temperatureLayer.height, width, temperatureLayer.height)
        for (part in labels.children) DisplayUtil.setSizeOf(part, markerSize, markerSize)
        labels.x = toLocalX(timeToX(moment.localTimeMs)) - markerSize / 2
        labels.y = height - markerSize - markerGap
    }

    fun getTimeStripe(): TimeStripe = timeStripe

    fun getLabels(): Labels = labels

    fun getTemperatureLayer(): TemperatureLayer = temperatureLayer

    /** The alpha of what the bar shows over its skins. */
    fun setContentAlpha(value: Float) {
        for (child in children) {
            if (child !== backgroundSkin && child !== trackSkin && child !== darkSkin) child.alpha = value
        }
    }

    /** The stripe of hours along the bar, in its font: every third hour of the day, at its time. */
    inner class TimeStripe : LayoutContainer() {
        var fontStyle: FontStyle? = null
            private set

        fun setFontStyle(value: FontStyle?) {
            fontStyle = value
            invalidate()
        }

        override fun doLayout() {
            DisplayUtil.setSizeOf(getChildByNameOrNull("timeStripe"), width, height)
            val style = fontStyle ?: return
            for (hour in 3 until 30 step 3) {
                val name = "hour_$hour"
                val tf = getChildByNameOrNull(name) as TextField? ?: TextFieldFactory.createTextField(style).also { it.name = name; addChild(it) }
                val time = moment.getDayStartLocal() + hour * 3600 * 1000L
                tf.text = TimeServices.getFormatter().getHourText(time)
                tf.x = toLocalX(timeToX(time)) - tf.width / 2
                tf.y = (height - tf.height) / 2
                tf.isVisible = timeToX(time) + tf.width / 2 <= width
            }
        }
    }

    /** The marker of the bar's moment: its texture, shadow, glow and the alternate marker. */
    class Labels : DisplayObjectContainer() {
        private val parts = arrayOfNulls<DisplayObject>(4)

        private fun setPart(index: Int, value: DisplayObject?) {
            parts[index]?.let { if (it.parent === this) removeChild(it) }
            parts[index] = value
        }

        fun setMarkerTexture(value: DisplayObject?) = setPart(0, value)

        fun setShadowTexture(value: DisplayObject?) = setPart(1, value)

        fun setMarkerTextureAlt(value: DisplayObject?) = setPart(2, value)

        fun setGlowTexture(value: DisplayObject?) = setPart(3, value)

        /** Shows the glow, shadow and marker, in that order from the back. */
        fun invalidateAll() {
            removeChildren()
            for (index in intArrayOf(3, 1, 0)) parts[index]?.let { addChild(it) }
        }
    }
}
