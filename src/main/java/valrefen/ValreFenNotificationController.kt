/*
 * Runs a once-a-day check of the home location's forecast for a sudden temperature change
 * tomorrow, and posts a notification when one is found. start subscribes to TV status, option
 * changes and location-manager changes. syncEnabled then turns the controller on or off from the
 * notification options. When it is on, scheduleNextCheck sets an exact alarm inside the
 * 13:00–15:00 local window. onAlarm or runManualCheck enqueues a network-bound weather update
 * followed by a notification worker. performValreFenCheck compares tomorrow with today, shows the
 * notification, schedules its removal and reschedules the alarm, with the last check time kept in
 * GeneralOptions.
 */
package valrefen

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.core.AppHost
import app.core2.Analytics
import app.core2.Config
import app.core2.CrashReporter
import app.core2.nowMillis
import app.landscape.LaunchIntents
import app.notify.NotificationTheme
import app.time.DateTimeUtil
import app.util3.Utils
import app.util4.AlarmHelper
import app.util4.NotificationUtils
import app.util4.getActivityPendingIntent
import app.util4.getBroadcastPendingIntent
import app.widget5.RemoteViewLayouts
import alarm.NotificationOptions
import i18n.Strings
import log.Logger
import core.AppHolder
import app.device.DeviceQuirks
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.toListener
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.options.GeneralOptions
import yo.notification.valrefen.CancelNotificationReceiver
import yo.notification.valrefen.CheckAlarmReceiver
import yo.notification.valrefen.NotificationWorker
import yo.notification.valrefen.WeatherUpdateWorker
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Acts only after start(). While stopped, scheduleNextCheck and onAlarm return early and
 * isLeapCheckAllowed refuses, while runManualCheck and enqueueWorkRequest throw through
 * check(started).
 */
class ValreFenNotificationController(myContext: Context) {
    private val context = myContext
    private var tvMode = Config.isTvBuild
    /**
     * Created on first use and selected to "#home". runManualCheck reselects it to the current
     * selection, and endManualCheck selects "#home" again.
     */
    private val location by lazy {
        Location(locationManager, "temperatureNotification").apply {
            select("#home")
        }
    }
    private val locationManager: LocationManager = AppHost.getInstance().model.locationManager
    private var started: Boolean = false
    private val handler: Handler = AppHolder.host.handler

    /**
     * True during a manual check, which bypasses silence hours and the once-a-day rule, lowers the
     * threshold to 1 and leaves alarms untouched. It is cleared by endManualCheck, or 5 seconds
     * after a notification is shown.
     */
    private var checkInProgress: Boolean = false
    /**
     * Uniquely identifies the place forecast of which we want to track
     */
    private var homeId: String? = null

    /**
     * Holds the last applied value of valreFenOptions.isEnabled, so syncEnabled reacts only to
     * real changes.
     */
    private var enabled = false

    /**
     * When true, initLastCheckTime leaves the stored time alone, and wasCheckedToday and
     * isSilenceHours both report false.
     */
    private var firstLaunch = false

    /**
     * Registered on option changes in start. Any option change re-reads the enabled flag.
     */
    private val eventSubscription: EventListener<Event> = toListener { _: Event ->
        syncEnabled()
    }

    /**
     * Only records a non-fatal exception. Callers continue regardless.
     */
    private fun assertNotTv() {
        if (DeviceQuirks.isTv) {
            CrashReporter.recordException(IllegalStateException("Leap notification NOT allowed on TV"))
        }
    }

    /**
     * Set alarm to remove notification one hour after the start of tomorrow in the home location.
     */
    private fun scheduleNotificationCancel() {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        // The same request code 38 and intent yield the same PendingIntent, so each call replaces
        // the previous cancel alarm instead of adding another.
        val pendingIntent = getBroadcastPendingIntent(context, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Example: home time 20:30 on day D gives the start of D+1, and adding one hour gives
        // 01:00 local on D+1, which is then converted to UTC with the home time zone.
        val startOfTomorrowGmt = DateTimeUtil.getStartOfDay(homeTime + 86400000L)
        val gmt = DateTimeUtil.toUtc(startOfTomorrowGmt + 3600000L, homeLocationInfo.timeZone)
        if (Config.crashReportingEnabled) Logger.info(TAG, "scheduleNotificationCancel: after " + DateTimeUtil.formatTime(gmt - System.currentTimeMillis()))
        // RTC does not wake the device, so the removal may happen later than the set time if the
        // device sleeps.
        am.set(AlarmManager.RTC, gmt, pendingIntent)
    }

    private fun showLeapNotification(data: NotificationData) {
        Logger.info(TAG, "showLeapNotification: $data")
        NotificationUtils.createNotificationChannel(context, "temperature_notification", Strings.get("Sudden warming or cooling"), null, NotificationManager.IMPORTANCE_HIGH)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "temperature_notification")
        builder.setAutoCancel(true)
        //no delete intent
        builder.setChannelId("temperature_notification")
        builder.setSmallIcon(data.tomorrowIcon)
        val remoteViews = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        val notificationTheme = NotificationTheme.create(NotificationOptions.theme)

        val color = notificationTheme.backgroundColor
        if (color != null) {
            RemoteViewLayouts.setBackgroundColor(remoteViews, R.id.background, color)
        }

        // On API 31 and above the layout's icon is hidden. Below that, it shows data.topIcon
        // tinted with data.color.
        val showIcon = Build.VERSION.SDK_INT < 31
        RemoteViewLayouts.setVisible(remoteViews, R.id.icon, showIcon)
        if (showIcon) {
            remoteViews.setImageViewResource(R.id.icon, data.topIcon)
            RemoteViewLayouts.setOpaqueColorFilter(remoteViews, R.id.icon, data.color)
        }
        remoteViews.setTextViewText(R.id.top, data.topText)
        val textColor = notificationTheme.textColor
        if (textColor != null) {
            remoteViews.setTextColor(R.id.top, textColor)
        }

        val launchIntent = LaunchIntents.create(context)
        launchIntent.addCategory("temperature_leap_notification")
        // Extras pass the resolved home id and data.timeText to the launched activity.
        launchIntent.putExtra("locationId", locationManager.resolveHomeId())
        launchIntent.putExtra("time", data.timeText)
        val activityPendingIntent = getActivityPendingIntent(context, 37, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(activityPendingIntent)
        remoteViews.setTextViewText(R.id.bottom, data.bottomText)
        val accentColor = notificationTheme.accentColor
        if (accentColor != null) {
            remoteViews.setTextColor(R.id.bottom, accentColor)
        }
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setContentTitle(data.topText)
        builder.setContentText(data.bottomText)
        builder.setContent(remoteViews)
        val n = builder.build()
        // Id 33 is the same one cancelNotification removes, so a new leap replaces any earlier
        // notification.
        nm.notify(33, n)

        Analytics.logEvent("temperature_leap_notification", null)
    }

    private val homeLocationInfo: LocationInfo
        get() {
            // Looked up again on every access, so it follows changes of home. homeTime, formatGmt
            // and scheduleNotificationCancel all read through it.
            return LocationInfoCollection.get(locationManager.resolveHomeId())
        }

    /**
     * Reports the next check time as invalid when it does not differ from the day of the last check.
     */
    private fun validateNextCheckTimeGmt(value: Long) {
        // Compares the day of the stored last check with the day of the alarm just set. An alarm
        // on the same day means the check would run twice that day.
        val lastCheckedAtGmt = GeneralOptions.lastValreFenCheckGmt
        val lastCheckDay = DateTimeUtil.toDays(lastCheckedAtGmt)
        // failIfFalse and the block below fire on the same condition. Both timestamps are attached
        // as crash keys before the exception is recorded.
        Utils.failIfFalse(lastCheckDay != DateTimeUtil.toDays(value), "Invalid next check time")
        if (lastCheckDay == DateTimeUtil.toDays(value)) {
            CrashReporter.setString("last_check_at", formatGmt(lastCheckedAtGmt))
            CrashReporter.setString("next_check_at", formatGmt(value))
            CrashReporter.recordException(Exception("Invalid next check time"))
        }
        val nextCheckDay = DateTimeUtil.toDays(value)
        // A next alarm on an earlier day than the last check is only logged.
        if (lastCheckDay > nextCheckDay) {
            Logger.info(TAG, "validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    private fun createCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        // The explicit package and request code 41 make scheduleNextCheck and cancelCheckAlarm
        // build the same PendingIntent, so the cancel matches the alarm that was set.
        intent.setPackage(context.packageName)
        return getBroadcastPendingIntent(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun formatGmt(gmt: Long): String {
        // Falls back to "??" when formatting returns null.
        return DateTimeUtil.formatDateTime(DateTimeUtil.toLocal(gmt, homeLocationInfo.timeZone)) ?: "??"
    }

    /**
     * Cancels the leap notification.
     */
    private fun cancelNotification() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(33)
    }

    /**
     * Cancels the check alarm.
     */
    private fun cancelCheckAlarm() {
        val intent = createCheckAlarmIntent(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(intent)
    }

    private fun markCheckedAndReschedule() {
        // Stored before scheduling, so wasCheckedToday becomes true and computeNextCheckAlarmTime
        // picks tomorrow's window.
        GeneralOptions.lastValreFenCheckGmt = nowMillis()
        scheduleNextCheck()
    }

    private fun findLeap(): DayForecast? {
        var leap: DayForecast? = null
        val info = getHomeLocation().info
        if (info != null) {
            val offset1 = info.timeZone
            val tomorrowGmt = DateTimeUtil.nowAtOffset(offset1) + 86400000L
            // The window bounds are 6 and 23.99 hours added via addHours to the local time one day
            // ahead. Both are converted back to UTC for the forecast lookup.
            val localStart = DateTimeUtil.addHours(tomorrowGmt, 6f)
            val localEnd = DateTimeUtil.addHours(tomorrowGmt, 23.99f)
            val filterStartGmt = DateTimeUtil.toUtc(localStart, offset1)
            val filterEndGmt = DateTimeUtil.toUtc(localEnd, offset1)
            val forecast = getHomeLocation().weather.forecast
            var startIndex = forecast.findForecastPointIndexForGmt(filterStartGmt)
            // A missing start point falls back to the first interval. A missing end (-1) makes the
            // loop range empty, so no leap is returned.
            if (startIndex == -1) startIndex = 0
            val endIndex = forecast.findForecastPointIndexForGmt(filterEndGmt)

            val intervals = forecast.forecastIntervals
            for (i in startIndex..endIndex) {
                val dayPoint = intervals[i]
                val dayStart = dayPoint.start
                // Each interval is compared with the interval covering the same moment one day
                // earlier.
                val todayGmt = dayStart - 86400000L
                // Intervals without a day-earlier counterpart or without a temperature are
                // skipped.
                val todayInterval = forecast.findForecastIntervalForGmt(todayGmt) ?: continue
                val todayTemp = WeatherIntervalUtil.getTemperature(todayInterval) ?: continue
                val dayTemp = WeatherIntervalUtil.getTemperature(dayPoint) ?: continue
                // The first candidate is always kept. A later one replaces it only when its
                // absolute change exceeds the stored leap's temperatureChange.
                if (leap == null || abs(dayTemp - todayTemp) > leap.temperatureChange) {
                    leap = DayForecast(dayStart, dayTemp, todayGmt, todayTemp)
                }
            }
        }
        return leap
    }

    private val homeTime: Long
        get() = homeLocationInfo.time

    /**
     * Returns the wall-clock time of the next check alarm, inside the check window of the home location.
     */
    private fun computeNextCheckAlarmTime(): Long {
        // Example: home hour 10, not yet checked, gives today 13:00 plus up to 2 random hours.
        // Hour 14 gives now plus 10 seconds. Hour 16, or any hour once checked today, gives
        // tomorrow's window.
        val now = homeTime
        val h = DateTimeUtil.getHourOfDay(now)

        val nextCheckAt: Long
        if (wasCheckedToday() || h >= checkEndHour) {
            // Tomorrow, at a random moment of the check window
            val startOfTomorrowGmt = DateTimeUtil.getStartOfDay(now + 86400000L)
            // The random offset is spread over the whole 2-hour window, so the alarm stays before
            // 15:00.
            nextCheckAt = startOfTomorrowGmt + checkStartHour * 3600000L + (Math.random() * checkWindowPeriod).toLong()
        } else if (h in checkStartHour until checkEndHour) {
            // Inside the check window, check almost at once
            nextCheckAt = now + 10000L
        } else {
            // Today, at a random moment of the check window
            val startOfTodayGmt = DateTimeUtil.getStartOfDay(now)
            nextCheckAt = startOfTodayGmt + checkStartHour * 3600000L + (Math.random() * checkWindowPeriod).toLong()
        }
        val delay = nextCheckAt - now
        // The delay is measured in home time, but it is added to the device clock because the
        // alarm is set in device time.
        val alarmGmt = System.currentTimeMillis() + delay
        if (Config.crashReportingEnabled) {
            val s = "now=" + DateTimeUtil.formatDateTime(now) + " nextCheckAt=" + DateTimeUtil.formatDateTime(nextCheckAt) + ", alarmGmt=" + DateTimeUtil.formatDateTime(alarmGmt)

            Logger.info(TAG, "getNextCheckAlarmTimeGmt: $s")
        }
        return alarmGmt
    }

    private fun initLastCheckTime() {
        // Seeds the last check with now when none is stored. This makes wasCheckedToday true, so
        // the first alarm lands in tomorrow's window.
        if (!firstLaunch && GeneralOptions.lastValreFenCheckGmt == 0L) {
            GeneralOptions.lastValreFenCheckGmt = nowMillis()
        }
    }

    private fun wasCheckedToday(): Boolean {
        if (firstLaunch) return false
        val checkedAtGmt = GeneralOptions.lastValreFenCheckGmt
        // Compares DateTimeUtil.toDays of the stored time with that of the device clock, not with
        // the home time.
        return DateTimeUtil.toDays(checkedAtGmt) == DateTimeUtil.toDays(System.currentTimeMillis())
    }

    /**
     * True outside of the check window, unless a manual check is in progress.
     */
    private val isSilenceHours: Boolean
        get() {
            if (checkInProgress) return false
            if (firstLaunch) return false
            // Example: hours 12 and 15 are silent, while 13 and 14 are not.
            val t = DateTimeUtil.getHourOfDay(homeTime)
            return t >= checkEndHour || t < checkStartHour
        }

    private fun onControllerDisabled() {
        Logger.info(TAG, "onControllerDisabled")
        // Also cancels any pending or running update-and-notify chain under WORK_NAME.
        enabled = false
        cancelNotification()
        cancelCheckAlarm()
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    private fun onControllerEnabled() {
        Logger.info(TAG, "onControllerEnabled")
        enabled = true
        // Any previous alarm is cleared first. Without a fixed home id nothing is scheduled until
        // onLocationManagerChange sees one.
        cancelCheckAlarm()
        if (!hasHomeLocation()) {
            Logger.info(TAG, "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun onTvStatusChange(isTv: Boolean?) {
        // A null status throws IllegalStateException.
        checkNotNull(isTv)
        Logger.info(TAG, "onTvStatusChange: isTv=${isTv}, started=${started}")
        if (isTv && started) {
            stop()
        }
    }

    /**
     * Sets the alarm for the next leap check.
     */
    fun scheduleNextCheck() {
        Logger.info(TAG, "scheduleNextCheck")
        assertNotTv()
        // assertNotTv only reports, so this started check is what actually prevents the alarm.
        if (!started) return

        val alarmGmt = computeNextCheckAlarmTime()
        val intent = createCheckAlarmIntent(context)
        // Set as an exact alarm that may fire in idle mode.
        AlarmHelper.setExactAlarmAllowWhileIdle(context, alarmGmt, intent)

        validateNextCheckTimeGmt(alarmGmt)
    }

    fun start() {
        Logger.info(TAG, "start")
        // Set before syncEnabled, because its enable path calls scheduleNextCheck, which returns
        // early while started is false.
        started = true

        DeviceQuirks.tvStatus.add(::onTvStatusChange)
        YoModel.options.onChange.add(eventSubscription)

        // Captured once here. onLocationManagerChange fills it only if it is still null.
        homeId = locationManager.fixedHomeId
        locationManager.onChange.add(::onLocationManagerUpdate)
        initLastCheckTime()
        syncEnabled()
    }

    fun stop() {
        Logger.info(TAG, "stop")
        started = false
        DeviceQuirks.tvStatus.remove(::onTvStatusChange)
        YoModel.options.onChange.remove(eventSubscription)

        locationManager.onChange.remove(::onLocationManagerUpdate)
        // Also resets enabled to false, so a later start re-enables through syncEnabled.
        onControllerDisabled()
    }

    private fun syncEnabled() {
        val isEnabled = NotificationOptions.valreFenOptions.isEnabled
        // A repeated value does nothing, so option events that leave the flag unchanged are
        // ignored.
        if (enabled == isEnabled) return
        if (!isEnabled) {
            onControllerDisabled()
        } else {
            onControllerEnabled()
        }
    }

    fun runManualCheck() {
        check(started)
        // Without logging enabled, the method returns with no effect after the started check.
        if (!Config.logEnabled) return
        val homeId = locationManager.selectedId
        // Points the tracked location at the current selection instead of "#home" for this check.
        getHomeLocation().select(homeId)
        checkInProgress = true
        // Cancelling first lets the KEEP policy below accept the new chain instead of keeping a
        // pending one.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        enqueueWorkRequest()
    }

    private fun enqueueWorkRequest() {
        check(started)
        Logger.infoFormatted(TAG, "enqueue: after %d sec", 1L)
        val wm = WorkManager.getInstance(context)
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val inputData = Data.Builder().putString("reason", "valreFenCheck").build()
        // The weather update waits 1 second, needs a network connection and retries with
        // exponential backoff starting at 5 minutes. The notification worker runs only after the
        // update succeeds.
        val update = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(1000L, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
            .build()
        val notify = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        // KEEP ignores this chain while another chain under WORK_NAME is still pending or running.
        wm.beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, update).then(notify).enqueue()
    }

    fun isLeapCheckAllowed(): Boolean {
        if (!started) return false
        if (checkInProgress) return true
        // failIfFalse reports the broken precondition, and the plain check after it still returns
        // false.
        Utils.failIfFalse(enabled, "Controller disabled")
        if (!enabled) return false
        val r = hasHomeLocation()
        Utils.failIfFalse(r, "Home location NOT set")
        if (!r) return false
        if (isSilenceHours) {
            Logger.info(TAG, "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }
        // Allows at most one automatic check per device day.
        val q = wasCheckedToday()
        Utils.failIfTrue(q, "Check already performed today")
        if (q) return false
        return true
    }

    fun onAlarm() {
        Logger.info(TAG, "onAlarm")
        assertNotTv()
        if (!started) return
        enqueueWorkRequest()
    }

    fun onLocationManagerChange(event: Event) {
        if (!hasHomeLocation()) return
        // The cast assumes a DeltaEvent carrying a LocationManagerDelta. Any other event throws
        // ClassCastException.
        val e = event as DeltaEvent
        val delta = e.delta as LocationManagerDelta
        if (!delta.home) return
        Logger.warn(TAG, "onLocationManagerChange: home changed")
        // Only the first appearance of a fixed home id is handled. Later home changes leave homeId
        // and the alarm unchanged.
        if (homeId == null && locationManager.fixedHomeId != null) {
            homeId = locationManager.fixedHomeId
            if (!enabled) return
            scheduleNextCheck()
        }
    }

    private fun hasHomeLocation() = locationManager.fixedHomeId != null

    private fun endManualCheck() {
        // Does nothing outside a manual check.
        if (!checkInProgress) return
        getHomeLocation().select("#home")
        checkInProgress = false
    }

    /**
     * Check if tomorrow there weather will change more that a threshold amount.
     * If so, launch UI notification.
     * Outside of manual mode the alarm for the next day is rescheduled either way.
     */
    fun performValreFenCheck() {
        assertNotTv()

        // A refused check still marks today as checked and reschedules, which moves the next alarm
        // to tomorrow's window.
        if (!isLeapCheckAllowed()) {
            endManualCheck()
            markCheckedAndReschedule()
            return
        }
        val locationInfo = getHomeLocation().info
        if (locationInfo == null) {
            // Throws when crash reporting is off. Otherwise the check is dropped and rescheduled.
            if (!Config.crashReportingEnabled) {
                throw IllegalStateException("Location info NOT available")
            }
            endManualCheck()
            markCheckedAndReschedule()
            return
        }
        val leap = findLeap()

        val timeZoneOffset = locationInfo.timeZone
        if (Config.crashReportingEnabled && leap != null) {
            val leapTime = DateTimeUtil.toLocal(leap.leapTime, timeZoneOffset)
            val todayTime = DateTimeUtil.toLocal(leap.todayTime, timeZoneOffset)
            Logger.warn(TAG, "performValreFenCheck: found leap at " + DateTimeUtil.formatDateTime(leapTime) +
                " temp = " + leap.leapTemperature + ", today at " + DateTimeUtil.formatDateTime(todayTime) +
                " temp = " + leap.todayTemperature + ", ")
        }
        // The threshold comes from remote config. A manual check uses 1 instead, so almost any
        // change is reported.
        val thresholdIndex = YoModel.remoteConfig.getLongParameter("temperature_leap_threshold").toInt()
        val thresholdIndex2 = if (checkInProgress) 1 else thresholdIndex
        if (leap == null || !isValreFen(leap.todayTemperature, leap.leapTemperature, thresholdIndex2)) {
            endManualCheck()
            markCheckedAndReschedule()
            return
        }
        val builder = TomorrowNotificationBuilder()
        builder.weather = leap
        // An empty string is used when location info is null.
        val name = getHomeLocation().info?.formatTitle() ?: ""
        builder.unitSuffix = name
        builder.timezoneOffset = timeZoneOffset
        showLeapNotification(builder.build())
        // The notification is removed at 01:00 local on the day after tomorrow's start.
        scheduleNotificationCancel()
        // Update last check time and reset the alarm,
        // in manual mode we do not change alarms
        if (!checkInProgress) {
            markCheckedAndReschedule()
        }
        // In manual mode the location returns to "#home" at once, but the flag stays set for 5
        // more seconds through the handler.
        if (checkInProgress) {
            getHomeLocation().select("#home")
            handler.postDelayed({ checkInProgress = false }, 5000L)
        }
    }

    private fun onLocationManagerUpdate(event: Event?) {
        // Null events are ignored.
        if (event == null) return
        onLocationManagerChange(event)
    }

    fun getHomeLocation(): Location {
        return location
    }

    companion object {
        const val WORK_NAME = "temperature_change_check"
        const val TAG = "ValreFenNotificationController"
        private const val checkStartHour = 13 //inclusive, local hour when the check window opens
        private const val checkEndHour = 15 //exclusive
        /**
         * Two hours in milliseconds, matching the 13 to 15 hour window.
         */
        private const val checkWindowPeriod = 2 * 3600000L

        /**
         * True if the rounded temperatures differ by at least the threshold.
         */
        fun isValreFen(todayTemperature: Float, leapTemperature: Float, threshold: Int): Boolean {
            // Example: today 4.6 rounds to 5 and the leap -2.4 rounds to -2, a difference of 7.
            // With threshold 5 this returns true, and with threshold 8 it returns false.
            val todayIndex = todayTemperature.roundToInt()
            return abs(leapTemperature.roundToInt() - todayIndex) >= threshold
        }
    }
}
