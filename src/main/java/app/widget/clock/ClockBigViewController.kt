/*
 * Builds the RemoteViews for a clock widget from the widget model, the WidgetConfig in
 * widgetInfos, and the sizes set through setWidgetWidth and availableWidth. buildViews first picks
 * a layout. It then fills the clock, date, AM/PM and alarm in one of two ways: by hand through
 * updateClockView and updateDateView when bigViewEnabled is set, or from params made by
 * ClockLayoutBuilder. After that it adds location, weather, buttons and theme. On the hand-filled
 * path, attach creates two ClockTimer instances and start starts them; they fire after the next
 * minute and the next local midnight and dispatch updateNotifier, and dispose cancels both.
 * widgetInfos must be assigned before buildViews reads it.
 */
package app.widget.clock

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.widget.PendingIntentBuilder
import widgets.WidgetData as WidgetModel
import clock.ClockWidgetController as LandscapeOrganizerController
import app.widget.style.WidgetStyleHelper as ViewBinder
import app.clock.ClockLayoutBuilder
import app.clock.EventTimeFormatter
import app.clock.TextSizeCalculator
import app.clock.TextWidthMeasurer
import app.core2.Config
import core.AppHolder
import log.Logger
import i18n.Strings
import app.locale.AppStartup
import math.ExpFunctions
import app.widget5.RemoteViewLayouts
import app.event.Signal
import app.time.DateTimeUtil
import time.TimeService
import app.time.TimeText
import app.util4.DeviceUtils
import app.util4.DisplayUtils
import util.dpToPx
import app.util4.getActivityPendingIntent
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherUtil
import widget.WidgetConfig

class ClockBigViewController(
    private val model: WidgetModel,
) : WidgetController() {
    private val context = AppHolder.instance.get().getContext()
    private val clockViewParamsBuilder = ClockLayoutBuilder(context)
    /**
     * Built once and returned by buildViews whenever the location has no resolved id.
     */
    private val emptyViews = RemoteViews(context.packageName, R.layout.empty_layout)
    /**
     * Chooses the path: it gates timer creation in attach, timer start in start, and the branch in
     * buildViews.
     */
    private val bigViewEnabled = false

    private val textMeasurer = TextWidthMeasurer(context)
    private val clockLayoutCalculator = TextSizeCalculator(context)

    lateinit var widgetInfos: WidgetConfig
    var configurationClick: PendingIntentBuilder? = null
    var refreshClick: PendingIntentBuilder? = null
    var darkMode: Boolean = false
    /**
     * Width the date row may use, in the same units as the measured text widths; updateDateView
     * tests the short date plus alarm against it, and buildViews passes it to setSize.
     */
    var availableWidth: Int = 0

    private var clockTimer: ClockTimer? = null
    private var dateTimer: ClockTimer? = null
    private var widgetSize: Int = 0
    /**
     * Dispatched on each clock or date tick; dispose removes all of its listeners.
     */
    var updateNotifier = Signal<Any>()
    private var isWide: Boolean = false
    private var tag: String = "ClockBigViewController"

    /**
     * In debug mode the tag becomes this instance's toString, so logs from several widgets can be
     * told apart.
     */
    init {
        if (Config.debugMode) {
            // instance-based logging
            this.tag = this.toString()
        }
    }

    /**
     * Combines the long weekday name, the month name and the day number of the moment's local time
     * in the order TimeText picks for the current language. getDayOfWeek is shifted down by one to
     * index the names array, while getMonth indexes monthNames unchanged. checkNotNull throws
     * IllegalStateException if there is no locale tag.
     */
    private fun formatLongDate(): String {
        val time = model.getMomentModel().moment.getCurrentLocalTime()
        val dayDate = AppStartup.longDayNames()[DateTimeUtil.getDayOfWeek(time) - 1]
        val day = DateTimeUtil.getDayOfMonth(time).toString()
        val monthDate = AppStartup.monthNames()[DateTimeUtil.getMonth(time)]
        return TimeText.formatDayMonthDate(
            dayDate, monthDate, day,
            Strings.getLanguage(checkNotNull(Strings.localeTag()))
        )
    }

    /**
     * Same as formatLongDate but with short weekday names; updateDateView uses it only when it
     * fits beside the alarm.
     */
    private fun formatShortDate(): String {
        val time = model.getMomentModel().moment.getCurrentLocalTime()
        val dayDate = AppStartup.shortDayNames()[DateTimeUtil.getDayOfWeek(time) - 1]
        val day = DateTimeUtil.getDayOfMonth(time).toString()
        val monthDate = AppStartup.monthNames()[DateTimeUtil.getMonth(time)]
        return TimeText.formatDayMonthDate(
            dayDate, monthDate, day,
            Strings.getLanguage(checkNotNull(Strings.localeTag()))
        )
    }

    private fun logDebug(msg: String) {
        if (Logger.enabled) Logger.log(tag, msg)
    }

    /**
     * Runs inside ClockTimer's tick dispatch. The interval set by scheduleClockTick is the one
     * ClockTimer restarts with right after the dispatch, so each tick aims at the next minute
     * boundary.
     */
    private fun onClockTick() {
        logDebug("onClockControllerTick")
        scheduleClockTick()
        updateNotifier.dispatch()
    }

    private fun onDateTick() {
        logDebug("onDateControllerTick")
        scheduleDateTick()
        updateNotifier.dispatch()
    }

    private fun scheduleClockTick() {
        val moment = model.getMomentModel().moment
        // When the moment is not live the timer is left alone and keeps its previous interval.
        if (!moment.isLive) return
        val currentTime = moment.getCurrentLocalTime()
        val secondInMinute = DateTimeUtil.getSecondOfMinute(currentTime)
        val second = 1000L
        // Milliseconds to 100 ms past the next full minute. At second 42 and 300 ms into that
        // second: (60 - 42 - 1) * 1000 + (1000 - 300) + 100 = 17800, so the tick lands at 60.1 s,
        // just after the minute has changed.
        val delay = (60L - secondInMinute - 1) * 1000 + (second - currentTime % second) + 100
        logDebug("updateClockTimerInterval: next tick after $delay")
        clockTimer?.setInterval(delay)
    }

    /**
     * Sets the clock text with a size and padding fitted by TextSizeCalculator. It shows the AM/PM
     * view only when the formatter returns a non-empty marker, and sizes that view the same way.
     */
    private fun updateClockView(views: RemoteViews) {
        val moment = model.getMomentModel().moment
        val timeService = TimeService.getFormatter()
        val time = moment.getCurrentLocalTime()

        // A null result from formatTime is shown as an empty string.
        var text = timeService.formatTime(time, false, false) ?: ""
        views.setTextViewText(R.id.clock, text)
        setText(views, R.id.clock, text)
        var ampm = timeService.formatAmPm(time)
        var hasAmPm = "" != ampm
        if (Config.debugMode) {
            ampm = "AM"
            hasAmPm = true
        }

        // Starting size is 48 dp, or 64 dp on a wide widget. It is passed to layoutText, and the
        // size layoutText returns is applied last, replacing the one set just below.
        var textSize = DisplayUtils.dpToPx(context, 48)
        if (isWide) {
            textSize = DisplayUtils.dpToPx(context, 64)
        }
        RemoteViewLayouts.setTextSizePx(views, R.id.clock, textSize)
        var bounds = clockLayoutCalculator.layoutText(
            0,
            textSize,
            text,
            DisplayUtils.dpToPx(context, 2)
        )
        RemoteViewLayouts.setTextSizePx(views, R.id.clock, bounds.textSize)
        views.setViewPadding(
            R.id.clock,
            0,
            bounds.top,
            0,
            bounds.bottom
        )

        views.setViewVisibility(R.id.ampm, if (hasAmPm) View.VISIBLE else View.GONE)
        if (hasAmPm) {
            setText(views, R.id.ampm, ampm)
            // AM/PM starts at a third of the clock size (64 dp gives about 21 dp), then gets its
            // own fitted size and vertical padding.
            bounds = clockLayoutCalculator.layoutText(
                0,
                textSize / 3,
                ampm,
                DisplayUtils.dpToPx(context, 2)
            )
            RemoteViewLayouts.setTextSizePx(views, R.id.ampm, bounds.textSize)
            views.setViewPadding(
                R.id.ampm,
                0,
                bounds.top,
                0,
                bounds.bottom
            )
        }

        if (Logger.enabled) Logger.log("ClockController, updated with text: $text")
    }

    /**
     * Shows the long date by default. If an earliest event time exists and the short date, alarm
     * text and spacing fit in availableWidth, it switches to the short date and shows the alarm
     * container; otherwise the container is hidden.
     */
    private fun updateDateView(views: RemoteViews) {
        var date = formatLongDate()
        setText(views, R.id.date, date)

        var showAlarm = false
        val alarm = EventTimeFormatter.instance.getEarliestEventTime(context)
        // A null or empty event time leaves the long date in place and the alarm hidden.
        if (!TextUtils.isEmpty(alarm)) {
            showAlarm = true
            if (alarm != null) {
                val dateAlarmGap = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
                val alarmContainerPadding = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
                val alarmContainerSizeOffset = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + alarmContainerPadding

                val dateSize = if (isWide) {
                    context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                } else {
                    context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
                }


                val shortDateText = formatShortDate()
                textMeasurer.textSize = dateSize
                val shortDateWidth = textMeasurer.measureWidth(shortDateText)
                val dateAlarmWidth = textMeasurer.measureWidth(alarm)
                // Example: offset 30, alarm 60, gap 8 and short date 100 sum to 198. The alarm
                // fits only when availableWidth is above 198, because the test is strict.
                val widthRequired = alarmContainerSizeOffset + dateAlarmWidth + dateAlarmGap + shortDateWidth
                val isEnoughSpace = widthRequired < availableWidth
                if (isEnoughSpace) {
                    date = shortDateText
                    setText(views, R.id.date, date)
                }
                // the alarm is only shown together with the short date
                showAlarm = isEnoughSpace
            }
        }

        views.setViewVisibility(R.id.alarm_container, if (showAlarm) View.VISIBLE else View.GONE)
        if (showAlarm) {
            alarm?.let { setText(views, R.id.alarm_time, it) }
            RemoteViewLayouts.setOpaqueColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
            val intent = DeviceUtils.getAlarmsIntent()
            // Tapping the alarm container launches the intent from DeviceUtils.getAlarmsIntent
            // through an activity PendingIntent.
            val pi = getActivityPendingIntent(context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.alarm_container, pi)
        }

    }

    private fun scheduleDateTick() {
        val moment = model.getMomentModel().moment
        if (!moment.isLive) return
        // Milliseconds to 100 ms past the next local midnight. At 23:00:00.000 the time into the
        // day is 82,800,000, so the delay is 86,400,000 - 82,800,000 + 100 = 3,600,100.
        val delay = 1000 * 60 * 60 * 24 - moment.getCurrentLocalTime() % (1000 * 60 * 60 * 24) + 100
        logDebug("updateDateTimerInterval: next tick after $delay")
        dateTimer?.setInterval(delay)
    }


    /**
     * Creates fresh timers only on the hand-filled path; start throws if they are missing, so
     * attach must come first.
     */
    override fun attach(widgetController: LandscapeOrganizerController) {
        if(!bigViewEnabled) return
        dateTimer = ClockTimer()
        clockTimer = ClockTimer()
    }

    /**
     * Removes updateNotifier listeners, then cancels and drops both timers, so a later start needs
     * a new attach.
     */
    override fun dispose() {
        logDebug("dispose")
        updateNotifier.removeAll()
        dateTimer?.cancel()
        dateTimer = null
        clockTimer?.cancel()
        clockTimer = null
    }

    override fun buildViews(): RemoteViews {
        // widgetSize comes from setWidgetWidth, and availableWidth is assigned by the owner.
        clockViewParamsBuilder.setSize(availableWidth, widgetSize)

        val resolvedId = model.getLocation().resolvedId
        // With no resolved location id nothing else is built and the shared empty layout is
        // returned.
        if (resolvedId == null) return emptyViews

        var location = LocationInfoCollection.get(resolvedId)
        val locationName = location.formatTitle()
        clockViewParamsBuilder.setMoment(model.getMomentModel())

        // apply correct layout (theme, font, size) for an outer container
        var layoutRes = R.layout.clock_widget_layout

        // Later checks override earlier ones: the device theme beats bold, and a wide widget
        // switches to the 145 variants with the same precedence. For example, bold plus device
        // theme on a narrow widget gives clock_widget_layout_device_theme.
        if (widgetInfos!!.boldFont) {
            layoutRes = R.layout.clock_widget_layout_bold
        }

        if (widgetInfos!!.theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
            layoutRes = R.layout.clock_widget_layout_device_theme
        }

        if (isWide) {
            layoutRes = R.layout.clock_widget_layout_145
            if (widgetInfos!!.boldFont) {
                layoutRes = R.layout.clock_widget_layout_145_bold
            }

            if (widgetInfos!!.theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                layoutRes = R.layout.clock_widget_layout_145_device_theme
            }
        }

        var views = RemoteViews(context.packageName, layoutRes)

        // apply background view if not device colors
        if (widgetInfos!!.theme != WidgetConfig.ThemeMode.THEME_DEVICE) {
            // Under the device theme no custom background is set; that layout is instead wrapped
            // in an empty layout before return.
            ViewBinder.setBackground(views, R.id.widget_background, widgetInfos!!, model.getBackgroundParams())
        }
        // render either simple clock layout or complex with date and alarm
        val alarmId: Int
        if (bigViewEnabled) {
            updateDateView(views)
            updateClockView(views)
            alarmId = R.id.location_name
        } else {
            // fill in text parameters and apply them to the views
            clockViewParamsBuilder.setDateText(locationName)
            val params = clockViewParamsBuilder.buildParams()

            // fill the values for AM/PM
            RemoteViewLayouts.setVisible(views, R.id.ampm, params.showAmPm)
            // RemoteViews calls a method named setTimeZone on the view when the host applies the
            // views, so the view in the layout must have such a method.
            views.setString(R.id.ampm, "setTimeZone", params.timeZone)
            applyTextColor(views, R.id.ampm)

            // fill the values for clock
            views.setString(R.id.clock, "setTimeZone", params.timeZone)
            applyTextColor(views, R.id.clock)
            // timeParams and amPmParams carry the text size and top and bottom padding computed by
            // ClockLayoutBuilder.
            var bounds = params.params.timeParams
            RemoteViewLayouts.setTextSizePx(views, R.id.clock, bounds.textSize)
            views.setViewPadding(R.id.clock, 0, bounds.top, 0, bounds.bottom)

            bounds = params.params.amPmParams
            views.setViewPadding(R.id.ampm, 0, bounds.top, 0, bounds.bottom)
            views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_PX, bounds.textSize.toFloat())

            // fill the values for date
            views.setCharSequence(R.id.date, "setFormat24Hour", params.datePattern)
            views.setCharSequence(R.id.date, "setFormat12Hour", params.datePattern)
            views.setString(R.id.date, "setTimeZone", params.timeZone)
            applyTextColor(views, R.id.date)

            // params.bigView decides whether the location name goes in the view above or below;
            // the view chosen here is shown and filled after the branch.
            alarmId = when (params.bigView) {
                true -> R.id.location_name_below
                else -> R.id.location_name
            }

            // hide the other location name view, leaving only alarmId
            var fakeAlarmId = when (params.bigView) {
                true -> R.id.location_name
                else -> R.id.location_name_below
            }
            RemoteViewLayouts.setVisible(views, fakeAlarmId, false)

            // alarm container visibility
            RemoteViewLayouts.setVisible(views, R.id.alarm_container, params.hasAmPmText)

            // hide/show top and bottom gaps
            RemoteViewLayouts.setVisible(views, R.id.underline_box_top_empty_gap, !params.hasAmPmText)
            RemoteViewLayouts.setVisible(views, R.id.underline_box_bottom_empty_gap, !params.hasAmPmText)

            // alarm_time shows params.amPmText, and the container launches the alarms intent. When
            // hasAmPmText is false the container is hidden and the two empty gaps show instead.
            if (params.hasAmPmText) {
                setText(views, R.id.alarm_time, params.amPmText)
                RemoteViewLayouts.setOpaqueColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
                val intent: Intent = DeviceUtils.getAlarmsIntent()
                val pi: PendingIntent = getActivityPendingIntent(context, 0, intent, 0)
                views.setOnClickPendingIntent(R.id.alarm_container, pi)
            }
        }

        // apply the location name at the proper location
        RemoteViewLayouts.setVisible(views, alarmId, true)
        // setText also applies the text color, as it does for every text set through it.
        setText(views, alarmId, locationName)

        // weather temperature
        val weather = model.getMomentModel().weather
        var temperatureText = WeatherUtil.formatTemperature(weather, false, false)
        // A "?" from formatTemperature marks missing weather: the icon is hidden and the wind text
        // becomes "?" too.
        val hasWeather = "?" != temperatureText
        setText(views, R.id.temperature, temperatureText)
        val iconSet = widgetInfos.resolveIconSet(context)
        ViewBinder.setWeatherIcon(views, R.id.weather_icon, iconSet, model.getMomentModel())
        RemoteViewLayouts.setVisible(views, R.id.weather_icon, hasWeather)

        // weather wind
        val windSpeedText = WeatherUtil.formatWindSpeed(weather)
        var windDirectionText = WeatherUtil.formatShorterWindDirection(weather)
        var windText = windSpeedText
        // The direction is appended after a space only when it is non-empty, so a missing
        // direction leaves just the speed.
        if (!TextUtils.isEmpty(windDirectionText)) {
            windText += " $windDirectionText"
        }
        setText(views, R.id.wind, if (hasWeather) windText else "?")

        RemoteViewLayouts.setVisible(views, R.id.buttons_container, model.getButtonsState().isVisible())

        // update style
        ViewBinder.setThemeTint(views, widgetInfos, darkMode)
        // The configuration view is shown only below Android 12 (API 31).
        RemoteViewLayouts.setVisible(views, R.id.configuration, Build.VERSION.SDK_INT < Build.VERSION_CODES.S)

        // button clicks
        configurationClick?.let {
            // A button gets a click intent only when its builder is set; otherwise no click
            // handler is attached.
            views.setOnClickPendingIntent(R.id.btn_configuration, it.build())
        }
        refreshClick?.let {
            views.setOnClickPendingIntent(R.id.btn_refresh, it.build())
        }

        // apply system colors for a [views] through an empty wrapper
        if (widgetInfos.theme === WidgetConfig.ThemeMode.THEME_DEVICE) {
            // From here on the caller receives the wrapper, whose single child is the themed
            // layout.
            val wrapperViews = RemoteViews(context.packageName, R.layout.empty_layout)
            // A host that reuses the widget's view keeps the views added before: they go first.
            wrapperViews.removeAllViews(R.id.empty_layout_root)
            wrapperViews.addView(R.id.empty_layout_root, views)
            views = wrapperViews
        }

        return views
    }

    /**
     * Handles no intents and always reports false.
     */
    override fun handleIntent(intent: Intent): Boolean {
        return false
    }

    fun setWidgetWidth(widgetWidth: Int) {
        widgetSize = widgetWidth
        // Wide means at least 145 dp in pixels. At density 2 the threshold is 290, so 289 is
        // narrow and 290 is wide.
        isWide = widgetWidth >= ExpFunctions.roundToInt(dpToPx(145, context))
    }

    override fun start() {
        logDebug("start")
        if(!bigViewEnabled) return
        // Missing timers throw IllegalStateException. Each timer gets its first interval before it
        // starts, and its ticks call onDateTick or onClockTick.
        if (dateTimer == null) throw IllegalStateException("Required value was null.")
        scheduleDateTick()
        dateTimer?.tickEvent?.add {
            onDateTick()
        }
        dateTimer?.start()

        clockTimer ?: throw IllegalStateException("Required value was null.")
        clockTimer?.tickEvent?.add {
            onClockTick()
        }
        scheduleClockTick()
        clockTimer?.start()
    }

    protected fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        // Under the device theme no color is set, so the layout's system colors stay.
        val isDeviceThemeEnabled = widgetInfos!!.theme === WidgetConfig.ThemeMode.THEME_DEVICE
        if (!isDeviceThemeEnabled) {
            // OR-ing with -0x1000000 forces a fully opaque alpha: 0x00336699 becomes 0xFF336699.
            remoteViews.setTextColor(
                viewId,
                -0x1000000 or widgetInfos!!.textColor,
            )
        }
    }

    protected fun setText(
        remoteViews: RemoteViews,
        viewId: Int,
        text: String?,
    ) {
        // Every text set through here also gets the widget text color, so callers need no separate
        // applyTextColor call.
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }
}
