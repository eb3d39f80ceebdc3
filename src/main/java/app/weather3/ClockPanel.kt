package app.weather3

import app.texture.AssetHub
import app.time.DateTimeUtil
import kotlin.math.floor
import layout.LayoutContainer
import rs.lib.mp.color.HslColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.time.Moment
import units.UnitSystems
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta

/**
 * The panel of day tiles: the location whose forecast they show and the moment they move. There is
 * a tile a forecast day that fits, today's first; the tile of the moment's day is selected. A tap on
 * a tile selects it (the tile has already moved the moment to its day); the panel tells of the tap
 * and of every release through its signals.
 */
open class ClockPanel(private val location: Location, private val moment: Moment) : LayoutContainer() {
    /** Scratch colour for the tiles' colour work. */
    val hslColor = HslColor()

    /** Space at the start of a tile's content. */
    var tilePadding = 0f

    /** Narrow panels (a phone's) and the width of the title column, as the TV screen sets them. */
    private var narrow = false
    private var titleColumnWidth = 0f

    fun setNarrow(value: Boolean) {
        narrow = value
        invalidate()
    }

    fun setTitleWidth(value: Float) {
        titleColumnWidth = value
        invalidate()
    }

    /** Where the tiles find their art. */
    val resources: ClockPanel
        get() = this

    val onTileClick = EventSignal<DayTile>()
    val onTileRelease = EventSignal<DayTile>()

    var selectedTile: DayTile? = null
        private set

    private var tileFocused = false

    /** Whether the panel is laid out for an ascending HUD (the stage's direction). */
    private var ascending = false

    fun setAscending(value: Boolean) {
        if (ascending == value) return
        ascending = value
        invalidate()
    }

    fun getMoment(): Moment = moment

    fun getLocation(): Location = location

    /** The weather icons' frames, in the order of their icon ids. */
    fun getWeatherIconAtlas(): Array<SubTexture> = AssetHub.instance.uiAtlas.load("weather_icons")

    fun onTileClick(tile: DayTile) {
        if (selectedTile !== tile) {
            selectedTile?.selected = false
            tile.selected = true
            selectedTile = tile
        }
        onTileClick.dispatch(tile)
    }

    fun onTileRelease(tile: DayTile) {
        onTileRelease.dispatch(tile)
    }

    fun onTileFocusChange(focused: Boolean) {
        tileFocused = focused
    }

    /** A pressed or selected tile shows its control only while no tile has the focus. */
    fun canShowTileControl(): Boolean = !tileFocused

    private val tiles = ArrayList<DayTile>()

    /** Set when the panel's owner gives it no height: it then takes the tiles' own height. */
    private var ownHeight = false

    private val locationListener = EventListener<Event> { e ->
        val delta = (e as DeltaEvent).delta as LocationDelta
        if (delta.all || delta.weather != null) invalidate()
    }

    private val momentListener = EventListener<Event> { invalidate() }

    /** Units change on another thread; the tiles follow on the view's thread. */
    private val unitsListener = EventListener<Event> { threadController.post { invalidate() } }

    override fun doStageAdded() {
        super.doStageAdded()
        location.onChange.add(locationListener)
        moment.changeEvent.add(momentListener)
        UnitSystems.changed.add(unitsListener)
        invalidate()
    }

    override fun doStageRemoved() {
        location.onChange.remove(locationListener)
        moment.changeEvent.remove(momentListener)
        UnitSystems.changed.remove(unitsListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val info = location.info ?: return
        if (stage == null) return
        val scale = requireStage().sceneTracker.getUiScale()
        // A tile for each forecast day that fits at 72 dp a tile (its title, e.g. "Mon 14" in the
        // small font, is about 63 dp wide); today's tile stays even before the forecast comes.
        val fit = floor(width / (72 * scale)).toInt()
        val dayCount = maxOf(1, minOf(fit, location.weather.forecast.findForecastDayCount()))
        while (tiles.size > dayCount) {
            val tile = tiles.removeAt(tiles.size - 1)
            removeChild(tile)
            tile.dispose()
        }
        while (tiles.size < dayCount) {
            val tile = DayTile(this)
            tile.today = tiles.isEmpty()
            tiles.add(tile)
            addChild(tile)
        }
        val licenseManager = YoModel.licenseManager
        val limit = if (licenseManager.isFree) licenseManager.getLimitedDaysCount() else -1
        val today = DateTimeUtil.floorToDay(DateTimeUtil.nowAtOffset(info.timeZone))
        val selectedDay = DateTimeUtil.floorToDay(moment.getLocalTime())
        if (height.isNaN() || ownHeight) {
            ownHeight = true
            layoutContent(width, floor(64 * scale), false)
        }
        val tileWidth = if (titleColumnWidth > 0f) titleColumnWidth else floor(width / dayCount)
        selectedTile = null
        for (i in tiles.indices) {
            val tile = tiles[i]
            val day = today + i * DateTimeUtil.MILLISECONDS_PER_DAY
            // A day's tile shows the weather of its early afternoon.
            tile.moment.setTimeZone(info.timeZone)
            tile.moment.setLocalTime(day + 14 * 3600000L)
            tile.limited = limit != -1 && i >= limit
            tile.firstInRow = i == 0
            tile.lastInRow = i == tiles.size - 1
            tile.selected = day == selectedDay
            if (tile.selected) selectedTile = tile
            tile.x = i * tileWidth
            tile.y = 0f
            tile.setSize(tileWidth, height)
            tile.markForUpdate()
        }
    }
}
