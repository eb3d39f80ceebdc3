/*
 * A tappable day cell in the clock panel's row: the today tile shows a weekday/day-of-month title
 * over a translated "Today", while a forecast tile shows a short date, a weather icon, an
 * interpolated temperature and a lock stub when limited. doInit builds the children once a stage
 * exists and reads the font styles and today, so those must be set first. Weather changes,
 * attaching, markForUpdate and doInit only set needsUpdate and invalidate, and doLayout then
 * rebuilds the content before placing the underline and refreshing colors. updateListening ties
 * the location and motion listeners to parent, stage and visibility. A tap moves the panel's
 * moment and then notifies the panel.
 */
package app.weather3

import app.texture.AssetHub
import app.time.DateTimeUtil
import app.time.TimeText
import rs.lib.mp.gl.display.LayoutBox as RsControl
import app.locale.AppStartup
import i18n.Strings
import app.graphics.HorizontalLayout
import app.graphics.VerticalLayout
import platform.FeatureFlags
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.getColorTransformBuffer
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getOnChange
import rs.lib.mp.pixi.getRendererHelper
import rs.lib.mp.pixi.getSceneTracker
import rs.lib.mp.pixi.isAscending
import rs.lib.mp.pixi.isHit
import rs.lib.mp.pixi.isInteractive
import rs.lib.mp.pixi.isVisible
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setMultColor
import rs.lib.mp.pixi.setPivotY
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import rs.lib.mp.time.Moment
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory
import app.tooltip.Control
import app.tooltip.DisplayGroup as RsFlowContainer
import units.UnitSystems
import ui.weather.WeatherIconView
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.icon.WeatherIcon
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.floor

/**
 * The content container comes from createStyle; panel supplies the location, moment, resources,
 * tile padding and the tile callbacks.
 */
class DayTile(private var panel: ClockPanel) : Control(RsFlowContainer(createStyle())) {
    /**
     * doLayout clears this and calls updateContent at most once per layout, so several triggers
     * between layouts cost one rebuild.
     */
    private var needsUpdate = false
    /**
     * When true, getInterpolatedTemperature returns NaN, the icon and temperature stay hidden and
     * forecast tiles show the lock stub.
     */
    var limited = false
        get() = field
        set(value) {field = value}
    var firstInRow = false
    var lastInRow = false
    /**
     * True while the weather listener and motion listener are registered; doDispose reads it
     * before removing the weather listener.
     */
    private var attached = false
    /**
     * Kept by doStageAdded and doStageRemoved as one of the three conditions updateListening
     * checks.
     */
    private var onStage = false
    /**
     * The day this tile stands for: its local time drives the title and weekend coloring, and its
     * GMT value picks the forecast interval.
     */
    val moment = Moment()

    /**
     * Weather of the forecast interval that covers moment, or null when there is none;
     * updateWeatherIcon shows the icon only when this is non-null.
     */
    private var currentWeather: MomentWeather? = null

    /**
     * Both styles must be assigned before doInit, which reads them for the title and temperature.
     */
    lateinit var mediumFontStyle: FontStyle
    lateinit var smallFontStyle: FontStyle

    /**
     * Containts something like Mon, Tue, .. Sun and optionally the calendar date
     */
    lateinit var titleLabel: TextField
    /**
     * In the today tile this shows the translated "Today" instead of a temperature.
     */
    lateinit var temperatureLabel: TextField

    private lateinit var weatherIcon: WeatherIconView

    /**
     * Created only for non-today tiles; it is touched only by updateForecast, which runs only for
     * non-today tiles.
     */
    private lateinit var limitedWeatherStub: DisplayObject

    /**
     * doLayout sizes it to the tile's full width and places it at the bottom edge.
     */
    private lateinit var selectionUnderline: ColorSheet
    /**
     * Must be set before doInit: it picks the temperature font, the pivot and whether the lock
     * stub exists. Later it selects the content path and the tap behavior.
     */
    var today: Boolean = false

    var selected: Boolean = false
        get() = field
        set(value) {
            if (field == value) return
            field = value
            // The underline is shown only while the tile is selected, so deselecting hides it.
            selectionUnderline.setVisible(value)
            // selectSkin reads selected, so the skin and layout must be redone.
            invalidateAll()
        }

    private var pressPoint: Point3? = null
    /**
     * Returned by selectSkin while the tile is pressed or selected and no control skin applies.
     */
    private var overlay: DisplayObject? = null
    private var control: DisplayObjectContainer? = null

    /**
     * Reused by every getInterpolatedTemperature call; its value is overwritten each time.
     */
    private val temperatureNumber = YoNumber()

    /**
     * The horizontal row holding the icon, temperature and lock stub; updateTodayContent sets its
     * top padding and doLayout sets its item spacing.
     */
    private lateinit var hackContentLayout: HorizontalLayout

    private val weatherChangeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Assumes the location's onChange dispatches a DeltaEvent carrying a LocationDelta;
            // any other event type fails the cast.
            val delta = (event as DeltaEvent).delta as LocationDelta
            // Other location changes are ignored; only full deltas or ones with weather trigger a
            // rebuild.
            if (delta.all || delta.weather != null) {
                needsUpdate = true
                invalidateAll()
            }
        }
    }

    private val motionListener = object: EventListener<RsMotionEvent> {
        override fun onEvent(e: RsMotionEvent) {
            // Consumed before the interactivity check, so the event is swallowed even when the
            // panel ignores it.
            e.consumed = true
            if (!panel.isInteractive()) return
            if (e.isPress()) {
                onPressStart(e)
                return
            }

            if (e.isMove()) {
                onPressMove(e)
                return
            }

            if (e.isRelease()) {
                onPressEnd(e)
            }
        }
    }

    /**
     * Refreshes colors when the stage theme changes
     */
    private val stageTimeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateColors()
        }
    }

    init {
        name = "dayTile"
        // Enables hit handling so the motion listener receives presses and releases.
        setInteractive(true)
        buttonMode = true
    }

    /**
     * Today's tile returns the panel moment to live time; other tiles jump it to this tile's local
     * day. dispatchChangeIfDirty then notifies listeners only if the moment actually changed.
     */
    private fun handleTap() {
        if (today) {
            panel.getMoment().setLive()
            panel.getMoment().dispatchChangeIfDirty()
        } else {
            panel.getMoment().setLocalDay(moment.getLocalTime())
            panel.getMoment().dispatchChangeIfDirty()
        }
            // The panel is told of the click after its moment has been updated.
            panel.onTileClick(this)
    }

    /**
     * Uses the stage's color transform buffer, so it can only run while on stage, which doInit
     * guarantees.
     */
    private fun createLockStub(): DisplayObject {
        val b = TextureSprite(AssetHub.getInstance().getUiAtlas().getTexture("lock"))
        val v = requireStage().getColorTransformBuffer()
        ColorMatrixUtil.setIdentity(v, 0.2f)
        b.setColorTransform(v)
        return b
    }

    /**
     * NaN when limited or without an interval; otherwise the interval's temperature, interpolated
     * toward the next interval's temperature by the elapsed share of the interval.
     */
    private fun getInterpolatedTemperature(interval: WeatherInterval?): Float {
        if (limited) return Float.NaN
        if (interval == null) return Float.NaN
        val number = temperatureNumber
        number.setNumber(interval.weather.temperature)
        val next = interval.next
        if (next != null) {
            // Example: start 1000, end 2000, moment 1250 gives fraction 0.25 passed to
            // interpolate.
            val fraction = (moment.getGmtValue() - interval.start).toFloat() / (interval.end - interval.start)
            number.interpolate(next.weather.temperature, fraction)
        }
        return number.value
    }


    private fun formatDate(l: Long): String {
        // Throws IllegalStateException when Strings.getLocale() returns null.
        return AppStartup.formatShortDate(l, Strings.getLanguage(Strings.getLocale() ?: throw IllegalStateException("Required value was null.")))
    }

    private fun onPressStart(event: RsMotionEvent) {
        pressPoint = Point3(event.x, event.y)
        // The pressed state changes which skin selectSkin returns.
        setPressed(true)
    }

    private fun onPressMove(event: RsMotionEvent) {
    }

    private fun onPressEnd(event: RsMotionEvent) {
        // Releases without a matching press are ignored, including those after dragged cleared the
        // pressed state.
        if (!isPressed()) return
        setPressed(false)
        // The panel hears of every release of a pressed tile, even when the pointer has left it;
        // only a release inside the tile counts as a tap.
        panel.onTileRelease(this)
        if (!isHit()) return
        if (event.action == 3) return
        handleTap()
    }

    private fun updateColors() {
        // The theme comes from the stage, so off stage nothing is recolored.
        if (stage == null) return
        val theme = requireStage().getSceneTracker()
        val localTime = moment.getLocalTime()
        var titleColor = theme.getColor("minorColor")
        val backgroundColor = theme.getColor("backgroundColor")
        var titleAlpha = theme.getFloat("alpha")
        // Weekend days, as judged by the location info, get a fixed warm title color.
        if (panel.getLocation().requireInfo().isWeekend(localTime)) {
            ColorConverter.rgbToHsl(backgroundColor, panel.hslColor)
            ColorConverter.rgbToHsl(titleColor, panel.hslColor)
            panel.hslColor.hue = 0.02f
            titleColor = 0xFEDC8A
            panel.hslColor.saturation = 0.6f
            panel.hslColor.lightness = 0.9f
        }
        val focused = isFocused()
        var temperatureAlpha = 1f
        // Focus overrides the weekend color and forces full opacity.
        if (focused) {
            titleColor = focusedColor
            titleAlpha = 1f
        }
        titleLabel.setMultColor(titleColor)
        titleLabel.setAlpha(titleAlpha)
        var temperatureColor: Int = theme.getColor("minorColor")
        val themeAlpha: Float = theme.getFloat("alpha")
        // The temperature follows the same rule: focusedColor at full alpha when focused,
        // otherwise the theme minor color and alpha.
        if (isFocused()) {
            temperatureColor = focusedColor
            temperatureAlpha = 1f
        } else temperatureAlpha = themeAlpha
        temperatureLabel.setMultColor(temperatureColor)
        temperatureLabel.setAlpha(temperatureAlpha)

        weatherIcon.setColor(0xFFFFFF)
        // The icon is white at 90% of the theme alpha.
        weatherIcon.setAlpha(theme.getFloat("alpha") * 0.9f)
    }

    private fun updateContent() {
        if (today) {
            updateTodayContent()
        } else {
            updateForecast()
        }
    }

    private fun updateForecast() {
        val forecast = panel.getLocation().weather.forecast
        currentWeather = null
        // With no covering interval, currentWeather stays null and the temperature comes out NaN,
        // so both icon and temperature are hidden.
        val interval = forecast.findForecastIntervalForGmt(moment.getGmtValue())
        if (interval != null) {
            currentWeather = interval.weather
        }
        val localTime = moment.getLocalTime()
        titleLabel?.text = formatDate(localTime)
        updateTemperature(interval)
        updateWeatherIcon()
        limitedWeatherStub.setVisible(limited)

        // Both the content and the stub's parent row are invalidated so their layouts re-measure
        // the changed children.
        val content = getContent() ?: throw IllegalStateException("Required value was null.")
        (content as RsControl).invalidate()
        (limitedWeatherStub.parent as RsFlowContainer).invalidate()
    }

    private fun updateWeatherIcon() {
        val show = !limited && currentWeather != null
        weatherIcon.setVisible(show)
        if (!show) return
        weatherIcon.setWeather(currentWeather ?: throw IllegalStateException("Required value was null."), false)
        // Only precipitation icons get the NaN precipitation level.
        if (WeatherIcon.isPrecipitation(weatherIcon.iconId)) {
            weatherIcon.setPrecipitationLevel(Float.NaN)
        }
        // The parent row re-measures because the icon may have changed size or visibility.
        weatherIcon.parent.let { (it as RsControl).invalidate() }
    }

    private fun updateTemperature(interval: WeatherInterval?) {
        val temperature = getInterpolatedTemperature(interval)
        // The label is hidden, not emptied, when there is no value.
        val show = !temperature.isNaN() && !limited
        temperatureLabel.setVisible(show)
        if (!show) return
        // Formatted through the current unit system without a unit suffix; the degree sign is
        // handled below.
        var s: String = UnitSystems.formatValue("temperature", temperature, false)
        // Adds a degree sign for the degree units (Celsius, Fahrenheit).
        if (!UnitSystems.getCurrent().hideDegreeSign()) {
            s += "\u00b0"
        }
        temperatureLabel.text = s
        temperatureLabel.parent.let { (it as RsControl).invalidate() }
    }

    private fun updateTodayContent() {
        val theme = requireStage().getSceneTracker()
        val uiScale = theme.getUiScale()
        val localTime = moment.getLocalTime()
        // getDayOfWeek is treated as 1-based: a result of 1 reads element 0 of the week-day names.
        val weekDay: String = AppStartup.getWeekDayNames()[DateTimeUtil.getDayOfWeek(localTime) - 1]
        val dayOfMonth = "" + DateTimeUtil.getDayOfMonth(localTime)
        val language: String = Strings.getLanguage(Strings.getLocale())
        var text: String = TimeText.formatDayDate(weekDay, dayOfMonth, language)
        // For these languages the plain "weekday day" text replaces the formatted one.
        if (language == "fa" || language == "ar") {
            text = "$weekDay $dayOfMonth"
        }
        // Example: uiScale 2 gives a top padding of 5.
        hackContentLayout.setPaddingTop(uiScale * 2.5f)
        titleLabel.setX(0f)
        titleLabel.text = text
        // The today tile never shows a weather icon.
        weatherIcon.setVisible(false)
        titleLabel.parent.let { (it as RsControl).invalidate() }

        // compare with updateForecast
        val content = getContent() ?: throw IllegalStateException("Required value was null.")
        (content as RsControl).invalidate()
        temperatureLabel.text = Strings.translate("Today")
    }

    private fun updateListening() {
        // The tile listens only while it is in a parent, on stage and visible; attached tracks this so
        // add and remove stay paired.
        val listen = parent != null && onStage && isVisible()
        // Returning on an unchanged state keeps add and remove calls paired, so listeners are
        // never registered twice.
        if (attached == listen) return
        attached = listen
        if (listen) {
            panel.getLocation().onChange.add(weatherChangeListener)
            addMotionListener()
            // Changes dispatched while detached went unheard, so content is rebuilt on attach.
            needsUpdate = true
            invalidateAll()
        } else {
            panel.getLocation().onChange.remove(weatherChangeListener)
            removeMotionListener()
        }
    }

    /**
     * Forces a content rebuild on the next layout.
     */
    fun markForUpdate() {
        needsUpdate = true
        invalidate()
    }

    override fun doDispose() {
        // The weather listener is removed only if it was added; the motion listener is removed
        // regardless.
        if (attached) {
            panel.getLocation().onChange.remove(weatherChangeListener)
        }
        removeMotionListener()
        currentWeather = null
    }

    override fun doInit() {
        val s = requireStage()
        val theme = s.getSceneTracker()
        val f = theme.getUiScale()
        val vl = (getContent() as RsFlowContainer).getLayout() as VerticalLayout
        // The left padding comes from the panel so every tile in the row matches.
        vl.setPaddingStart(panel.tilePadding)

        var style: FontStyle = smallFontStyle
        // With large text the title uses the medium style.
        if (FeatureFlags.isLargeText()) {
            style = mediumFontStyle
        }

        // text title
        var tf: TextField? = TextFieldFactory.createTextField(s.getRendererHelper(), style)
        tf!!.name = "title"
        titleLabel = tf
        val content = getContent() ?: throw IllegalStateException("Required value was null.")
        content.addChild(tf)

        // content
        val hc = HorizontalLayout()
        val hcc = RsFlowContainer(hc)
        hcc.name = "hc"
        hcc.isAutoLayout = true
        hc.setPaddingTop(0f)
        hc.setPaddingBottom(0f)
        hc.setCrossAlignment(2)
        hackContentLayout = hc
        content.addChild(hcc)

        // weather icon
        weatherIcon = WeatherIconView(panel.resources.getWeatherIconAtlas())
        weatherIcon.name = "sky_icon"
        hcc.addChild(weatherIcon)

        // temperature
        style = smallFontStyle
        // Forecast tiles always use the medium style for the temperature; the today tile uses it
        // only with large text.
        if (!today || FeatureFlags.isLargeText()) {
            style = mediumFontStyle
        }

        tf = TextFieldFactory.createTextField(s.getRendererHelper(), style)
        tf!!.name = "temperature"
        temperatureLabel = tf
        if (today && !FeatureFlags.isCompact()) {
            // Example: uiScale 1.5 gives floor(-7.5) = -8 as the pivot.
            tf.setPivotY(floor((-5 * f).toDouble()).toFloat())
        }
        hcc.addChild(tf)

        // selection
        selectionUnderline = ColorSheet()
        selectionUnderline.setColor(0xFFFFFF)
        selectionUnderline.setAlpha(0.5f)
        // Example: uiScale 2 makes the underline 6 high.
        selectionUnderline.setHeight(3 * f)

        // add limited weather stub
        if (!today) {
            limitedWeatherStub = createLockStub()
            hcc.addChild(limitedWeatherStub)
        }

        // The first layout after init fills in the content.
        needsUpdate = true
        invalidateAll()
    }

    override fun doLayout() {
        if (needsUpdate) {
            // Cleared before updateContent so the flag is off once the rebuild runs.
            needsUpdate = false
            updateContent()
        }

        val stage = requireStage()
        val f = stage.getSceneTracker().getUiScale()
        // Example: uiScale 2 gives spacing 8, or 14 when not compact and the stage is not
        // ascending.
        var contentSpace = 4 * f
        if (!FeatureFlags.isCompact() && !stage.isAscending()) {
            contentSpace = 7 * f
        }
        hackContentLayout.setItemSpacing(contentSpace)
        // Example: height 100 with a 6-high underline puts it at y 94.
        val selectionY = height - selectionUnderline.getHeight()
        selectionUnderline.setY(selectionY)
        selectionUnderline.setWidth(width)
        // Colors are redone on every layout so focus, weekend and theme changes take effect.
        updateColors()
        super.doLayout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // onStage must be set before updateListening reads it.
        onStage = true
        updateListening()
        requireStage().getSceneTracker().getOnChange().add(stageTimeListener)
    }

    override fun doStageRemoved() {
        // Removed before super.doStageRemoved while requireStage still has a stage to return.
        requireStage().getSceneTracker().getOnChange().remove(stageTimeListener)
        onStage = false
        updateListening()
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        // Clearing the pressed state makes onPressEnd ignore the release that ends the drag.
        setPressed(false)
    }

    fun setOverlayPlaceholder(dob: DisplayObject) {
        // Passing the same object skips the skin invalidation.
        if (overlay === dob) return
        overlay = dob
        invalidateSkin()
    }

    override fun setFocused(z: Boolean) {
        super.setFocused(z)
        // The panel is notified after the base focus state has changed.
        panel.onTileFocusChange(z)
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
        // An unchanged value returns early; a real change re-runs updateListening, so hidden tiles
        // stop listening.
        if (super.isVisible == value) return
        super.isVisible = value
        updateListening()
    }

    override fun validate() {
        // Hidden tiles skip validation, so pending layout and content updates wait until the tile
        // is shown.
        if (!isVisible()) return
        super.validate()
    }

    /**
     * Priority: the focused skin, then the control when active and the panel allows it, then the
     * overlay when active, then the default skin, which must exist.
     */
    override fun selectSkin(): DisplayObject {
        val active = isPressed() || selected
        val default = getFocusedSkin()
        if (isFocused() && default != null) {
            return default
        }
        val controlLayout = control
        if (active && controlLayout != null && panel.canShowTileControl()) {
            return controlLayout
        }
        return if (active && overlay != null) overlay!! else getDefaultSkin() ?: throw IllegalStateException("Required value was null.")
    }

    companion object {
        /**
         * A companion function, because it is called in the superclass constructor argument before
         * the instance exists.
         */
        private fun createStyle(): VerticalLayout {
            val d = VerticalLayout()
            d.setCrossAlignment(5)
            d.setMainAlignment(2)
            return d
        }
    }

    private fun addMotionListener() {
        // Paired with removeMotionListener through updateListening and doDispose.
        onMotion.add(motionListener)
    }

    private fun removeMotionListener() {
        onMotion.remove(motionListener)
    }
}
