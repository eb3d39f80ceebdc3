package app.weather3

import app.texture.AssetHub
import layout.LayoutContainer
import rs.lib.mp.color.HslColor
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location

/**
 * The panel of day tiles: the location whose forecast they show and the moment they move. A tap
 * on a tile selects it (the tile has already moved the moment to its day); the panel tells of the
 * tap and of every release through its signals.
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
}
