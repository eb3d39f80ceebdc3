/*
 * Loads current and forecast weather for one location and turns the forecast timeline into a row
 * of equal cells sized to the screen, each with one weather icon. loadWeather starts a parallel
 * load whose outcome is published through the observable state. getCells rebuilds the cells from
 * forecastEntries and the location's weather on every call, and applyLayout pushes the computed
 * stride and spacing to a WeatherCellsBar. location must be set before either load or cells are
 * requested. Both cells and time ranges are mapped onto the fraction span 0..1, so they can be
 * matched by overlap.
 */
package app.weather.radar

import log.Logger
import core.AppHolder
import app.core2.Config
import app.core2.CrashReporter
import app.logging.DebugLog
import app.radar2.TimeMoment
import app.state3.RequestStatus
import app.util3.ScreenSize
import app.util4.DeviceUtils
import app.util4.DisplayUtils
import model.WeatherCell
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.CompositeTask
import timeranges.TimeRange
import timeranges.TimeRangeList
import widget.icon.WidgetIconHelper
import yo.app.R
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.radar.view.WeatherCellsBar
import kotlin.math.roundToInt

class WeatherCellsController {
    /**
     * Moves to PROGRESS when a load starts and to SUCCESS or ERROR when it finishes; reset removes
     * its observers.
     */
    private val state = ObservableValue(RequestStatus.DEFAULT)

    /**
     * Non-null only while a load runs; loadWeather throws rather than start a second one.
     */
    private var loadTask: CompositeTask? = null
    var forecastEntries: List<TimeMoment> = emptyList()
    private var cells = ArrayList<WeatherCell>()
    private val iconPicker = WeatherIconPicker()

    private var useFixedCellWidth: Boolean = false

    lateinit var location: Location

    /**
     * When true, a successful load leaves state at PROGRESS, while a failed load still reports
     * ERROR.
     */
    private var ignoreLoadResult: Boolean = false


    private class CellSize(private val cellWidth: Float, private val cellSpacing: Float) {
        val stride: Float get() = cellWidth + cellSpacing
        val spacing: Float get() = cellSpacing
    }

    private fun cancelLoad() {
        val task =  loadTask ?: return

        // Listeners are detached first, so onLoadFinished cannot run for the cancelled task.
        task.onFinishSignal.removeAll()
        task.cancel()
        loadTask = null
    }

    private fun availableWidth(): Float {
        val app = AppHolder.instance.app
        val context = app.getContext()

        val screenSize = ScreenSize.getSize(context)
        var totalWidth = screenSize[0].toFloat()

        val navBarPosition = DeviceUtils.getNavigationBarPosition(context)
        if (navBarPosition == 2) {
            totalWidth -= DeviceUtils.getNavigationBarHeight(context)
        }

        val actionButtonLeftMargin = context.resources.getDimensionPixelSize(R.dimen.action_button_left_margin)
            .toFloat()
        val actionButtonWidth = DisplayUtils.dpToPxFloat(context, 48f)
        val cellSpacingLeft = DisplayUtils.dpToPxFloat(context, 9.5f)
        val cellSpacingRight = DisplayUtils.dpToPxFloat(context, 16f)

        var width = totalWidth
        if (useFixedCellWidth) {
            width = width - actionButtonLeftMargin - actionButtonWidth
        }

        // Side spacing of 2 × (9.5 + 16) = 51 dp is always removed, e.g. at one pixel per dp a
        // 1000 px screen with no other deductions leaves 949 px.
        width -= 2 * (cellSpacingLeft + cellSpacingRight)
        return width
    }

    private fun computeCellCount(): Int {
        val cellSize = computeCellSize()
        val width = availableWidth()

        // Rounds to the nearest whole cell, so the row can run slightly past the width: 949 px /
        // 35 px = 27.1 gives 27, while 27.6 would give 28.
        val count = (width / cellSize.stride).roundToInt()
        return count
    }

    private fun computeCellSize(): CellSize {
        val app = AppHolder.instance.app
        val context = app.getContext()

        val fixedCellWidth = DisplayUtils.dpToPxFloat(context, 35f)
        val fixedCellSize = CellSize(fixedCellWidth, 0f)

        // Without useFixedCellWidth, every cell is 35 dp with no spacing.
        if (!useFixedCellWidth) {
            return fixedCellSize
        }

        // scalable width
        val cellWidth = DisplayUtils.dpToPxFloat(context, 20f)
        val width: Float = availableWidth()

        // no more than 10 cells fit, keep the default size
        if (width / cellWidth <= 10f) {
            return fixedCellSize
        }

        // This spacing would spread exactly 10 cells over the width. It is used while it stays at
        // most 0.3 of a cell, e.g. 250 px at one px per dp gives 20 px cells, 5 px spacing, a 25
        // px stride and 10 cells.
        val rightSpacing = (width - cellWidth * 10f) / 10f
        if (rightSpacing / cellWidth <= 0.3f) {
            return CellSize(cellWidth, rightSpacing)
        }

        // Wider rows start from half-cell spacing and share the leftover width among the cells.
        // For example, 400 px leaves 400 % 30 = 10 px, spread over round(13.3) = 13 cells, so the
        // spacing is about 10.77 px and the stride about 30.77 px.
        val cellspacing = 0.5f * cellWidth
        val widthWithSpacing = cellWidth + cellspacing
        val diffWidth = width % widthWithSpacing
        val W = diffWidth / (width / widthWithSpacing).roundToInt()

        return CellSize(cellWidth, cellspacing + W)
    }

    private fun buildTimeRanges(entries: List<TimeMoment>): List<TimeRange> {
        val list = ArrayList<TimeRange>()

        // n entries give n - 1 equal slices of 0..1, e.g. 5 entries give four ranges of 0.25 each;
        // a single entry gives no ranges.
        val d: Float = 1f / (entries.size - 1)
        for (i in 0..entries.size - 2) {
            val m = TimeRange()

            m.startTime = entries[i]
            m.endTime = entries[i + 1]

            m.start = i * d
            m.end = m.start + d

            list.add(m)
        }

        return list
    }

    /**
     * Collects every range that overlaps the cell's fraction span into one group, or returns null
     * when none does.
     */
    private fun findRangeGroup(start: Float, end: Float, ranges: List<TimeRange>): TimeRangeList? {
        var group: TimeRangeList? = null
        for(r in ranges) {
            val overlappied = r.overlaps(start, end)
            if(!overlappied) continue

            if(group==null) {
                group = TimeRangeList()
            }

            group!!.addRange(r)
        }

        return group
    }

    private fun onLoadFinished(task: CompositeTask) {
        val success = task.isSuccess()

        DebugLog.debug(TAG, "weather load finished: success=" + success)

        // Cleared before the state changes, so an observer reacting to the new state can start
        // another load without tripping the check in loadWeather.
        loadTask = null

        if (!success) {
            state.update(RequestStatus.ERROR)
        } else {
            if (ignoreLoadResult) {
                return
            }

            state.update(RequestStatus.SUCCESS)
        }
    }


    /**
     * The first interval is kept unless a later one has strictly higher precipitation priority, so
     * ties keep the earliest. An empty list gives null, and a null element fails checkNotNull.
     */
    private fun pickMostSevereInterval(list: List<WeatherInterval?>): WeatherInterval? {
        var interval: WeatherInterval? = null

        if (list.isNotEmpty()) {
            interval = list[0]
        }

        if (list.isEmpty()) {
            return interval
        }

        val n = list.size
        for (i in 0..n - 1) {
            val m = checkNotNull(list[i])

            val px = Cwf.getPrecipPriority(m.weather.sky.precipitation.mode)
            val py = Cwf.getPrecipPriority(interval!!.weather.sky.precipitation.mode)

            if(px > py) {
                interval = m
            }
        }

        return interval
    }

    private fun iconForWeather(weather: MomentWeather): Int {
        val helper = WidgetIconHelper.instance
        // The picker's index is added to the helper's base icon resource, then one colored large
        // icon is swapped for its plain counterpart.
        val iconIndex = helper.getIconRes() + this.iconPicker.pickForDayTime(weather, false)

        return when(iconIndex) {
            R.drawable.weather_icons_color_large_15 -> R.drawable.weather_icons_large_15
            else -> iconIndex
        }
    }

    /**
     * Throws IllegalStateException when forecastEntries is empty or has no entry marked isNow;
     * when every cell maps to a time span, it replaces cells.
     */
    private fun prepareCellsData() {
        if (this.forecastEntries.isEmpty()) {
            throw IllegalStateException("Check failed.")
        }

        val startTime = System.currentTimeMillis()

        val count = this.computeCellCount()
        val cellList = ArrayList<WeatherCell>(count)

        // Each cell covers 1/count of the timeline, e.g. 27 cells are about 0.037 wide.
        val cellWidth = 1f / count

        val details = this.forecastEntries
        val mostRecentEntry = details.firstOrNull { m -> m.isNow } ?: throw IllegalStateException("Required value was null.")

        val weather = this.location.weather
        val current = weather.current
        val forecast = weather.forecast

        val ranges = buildTimeRanges(details)

        val args = "cellCount=" + count + ", iconWidth=" + cellWidth + ", timeRanges=" + ranges.size
        DebugLog.debug(TAG, "prepareWeatherCellsData: " + args)

        for (i in 0..count - 1) {
            var start = cellWidth * i
            var end = start + cellWidth

            // stretch the last cell to end exactly at 1.0
            if (i == count - 1) {
                // Float sums of cellWidth can miss 1.0 slightly, which would leave the end of the
                // timeline uncovered.
                if (end != 1f) {
                    val args = "prepareWeatherCellsData: setting cellEnd to 1.0 instead of " + end
                    DebugLog.debug(TAG, args)
                    end = 1f
                }
            }

            val range = findRangeGroup(start, end, ranges) ?: throw IllegalStateException("Required value was null.")

            val startTime = range.getTime(start)
            val endTime = range.getTime(end)

            // The getTime calls return -1 when a point lies outside the group; both are checked.
            if ((startTime != -1L) && (endTime != -1L)) {
                val mostRecentTime = mostRecentEntry.millis
                // Half-open test: a cell is current when its start time <= the now entry's time <
                // its end time.
                val isCurrent = (startTime <= mostRecentTime) && (mostRecentTime < endTime)

                val intervals = forecast.findForecastIntervals(startTime, endTime) ?: throw IllegalStateException("Required value was null.")
                val interval = this.pickMostSevereInterval(intervals)

                val cell = interval?.let { WeatherCell(iconForWeather(it.weather)) } ?: WeatherCell(0)
                cell.isCurrent = (isCurrent)

                if (isCurrent) {
                    val current = current.weather
                    var havePrec = current.have

                    if (havePrec) {
                        val curtPrec = current.sky.precipitation.mode
                        val fastPrec = interval?.weather?.sky?.precipitation?.mode

                        // Current conditions win only when their precipitation mode is set and the
                        // forecast's mode is missing or ranks no higher. Short-circuiting means
                        // getPrecipPriority is only called with a non-null forecast mode.
                        havePrec = (curtPrec != null && fastPrec == null)
                                   || (curtPrec != null && Cwf.getPrecipPriority(fastPrec) <= Cwf.getPrecipPriority(curtPrec))

                        if (curtPrec == null) {
                            CrashReporter.setString("currentWeather", current.toString())
                            CrashReporter.recordException(IllegalStateException("Current precip mode is null"))
                        }

                        if (interval != null && fastPrec == null) {
                            CrashReporter.setString("forecastInterval", interval.toString())
                            CrashReporter.recordException(IllegalStateException("Forecast precip mode is null"))
                        }
                    }

                    if (havePrec) {
                        cell.icon = iconForWeather(current)
                    }
                }

                cellList.add(cell)
            } else {
                // A cell time outside its group is fatal when crash reporting is on; otherwise the
                // method returns and cells keeps its previous contents.
                if (Config.crashReportingEnabled) {
                    throw IllegalStateException("Range sequences does NOT contain value")
                }
                return
            }
        }

        if (Config.logEnabled) {
            val nonEmpty = (cellList.firstOrNull { !it.isEmpty() } != null)
            Logger.i(TAG, "prepareWeatherCellsData: nonEmpty=" + nonEmpty)
        }

        cells = cellList

        Logger.i(TAG, "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - startTime) + " ms")
    }

    fun reset() {
        cancelLoad()
        this.state.removeAll()
    }

    fun getCells(): List<WeatherCell> {
        // Cells are rebuilt on every call, so each call pays for the full computation and can
        // throw what prepareCellsData throws.
        prepareCellsData()
        return cells
    }

    fun loadWeather() {
        DebugLog.debug(TAG, "loadWeather: %s", this.location.id)

        if ((this.loadTask != null)) {
            throw IllegalStateException("Check failed.")
        }

        this.state.update(RequestStatus.PROGRESS)

        var weather = this.location.weather

        var current = weather.current
        var forecast = weather.forecast

        // Fixed provider ids are set and applied to the location before the requests are created
        // from current and forecast.
        current.mainProviderId = "foreca-nowcasting"
        forecast.setMainProviderId("foreca")

        this.location.apply()

        val task = CompositeTask()
        // Both requests run as parallel subtasks, and onLoadFinished runs once the composite task
        // signals completion.
        task.add(WeatherLoadTask(current.createRequest()), true, "parallel")
        task.add(WeatherLoadTask(forecast.createRequest()), true, "parallel")

        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event) {
                onLoadFinished(task)
            }
        })

        // Stored before start, so a finish arriving during start still sees and clears the task.
        this.loadTask = task
        task.start()
    }

    fun applyLayout(weatherCellsBar: WeatherCellsBar) {
        val cellSize = computeCellSize()
        // The bar receives the stride (cell plus spacing) as its cell width, with both values
        // truncated to whole pixels.
        weatherCellsBar.setCellWidth(cellSize.stride.toInt())
        weatherCellsBar.spacing = cellSize.spacing.toInt()
    }

    fun getState(): ObservableValue<RequestStatus> {
        return state
    }

    /**
     * availableWidth and computeCellSize read this on every call, so a change takes effect at the
     * next getCells and applyLayout.
     */
    fun setFixedCellWidth(value: Boolean) {
        useFixedCellWidth = value
    }

    companion object {
        private const val TAG = "YoRadar::WeatherCellsController"
    }
}
