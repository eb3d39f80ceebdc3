/*
 * Keeps a persistent foreground-service notification showing weather for the home location. The
 * owning OngoingNotificationService calls startInForeground() to post a minimal stub and enter the
 * foreground, then start() to build a NotificationLocationModel, register broadcast, screen,
 * night-mode, options, remote-config and moment listeners, set up background weather auto-updates
 * and draw the real notification; stop() detaches all of these and disposes the model. Every
 * redraw goes through updateNotification(), which rebuilds the whole notification from the model,
 * the selected forecast item and NotificationOptions and reposts it under the id from
 * buildNotificationId(). A forecast-item broadcast moves the model's moment away from live time
 * and restarts a timer whose tick returns it to live.
 */
package notification;

import app.core.AppHost;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.core2.CrashReporter;
import app.core2.Analytics;
import app.core2.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import app.util4.DeviceUtils;
import app.util3.Utils;
import app.time.DateTimeUtil;
import app.time.DelayTimer;
import alarm.NotificationOptions;
import log.Logger;
import platform.Platform;
import app.device.DeviceQuirks;
import core.AppHolder;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.options.GeneralOptions;

/**
 * model and scheduler are non-null only between start() and stop(); every listener and
 * handleIntent() dereferences them, so none may fire outside that window.
 */
public class OngoingNotificationController {
    /**
     * Static so the id computation is logged once per process, however many calls or controllers
     * there are.
     */
    private static boolean loggedVersionCode;

    /**
     * Static flag set true after each notify() here and false after cancelNotification(); being
     * static, it reflects the last call from any instance, not this controller alone.
     */
    public static boolean notificationShown = false;
    /**
     * Holds the stub posted by startInForeground() for startForeground(); stop() clears it, and
     * later redraws are not stored here.
     */
    private Notification notification;
    private OngoingNotificationService service;
    private NotificationChannel channel;
    /**
     * Created by start() and disposed and nulled by stop(); its location is selected as "#home" in
     * start().
     */
    private NotificationLocationModel model;
    private EventListener optionsListener = (EventListener<Event>) (e) -> onOptionsChange(e);
    private EventListener remoteConfigListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Reapplies the auto-update switches on a remote-config change: current follows
            // isAggressiveBackgroundDownloadAllowed() alone, and forecast also needs the forecast
            // option. Unlike start(), the schedule flag and Config.verboseEnabled play no part
            // here.
            LocationWeather weatherRequest = model.getLocation().weather;
            CurrentWeather current = weatherRequest.current;
            ForecastWeather forecast = weatherRequest.forecast;
            boolean isForegroundEnabled = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            current.setAutoUpdate(isForegroundEnabled);
            forecast.setAutoUpdate(isForegroundEnabled && NotificationOptions.isForecastEnabled2());
        }
    };
    private EventListener momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) event).delta;
            // Only deltas that change what is shown cause work: everything, weather, day, or a new
            // location; other moment-model changes are ignored.
            if (!delta.all && !delta.weather && !delta.day && delta.location == null) return;
            Moment moment = model.getMoment();
            // The notification's own Moment takes the moment model's time zone before the enabled
            // check, so it stays in step even while the notification is switched off.
            moment.setTimeZone(model.getMomentModel().moment.getTimeZone());
            moment.dispatchChangeIfDirty();
            if (!NotificationOptions.isOngoingNotificationEnabled2()) {
                Logger.logTagged("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
                return;
            }
            updateNotificationQuietly();
        }
        };
    private final EventListener resetToLiveListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Fires on the scheduler's change event: drops the forecast selection back to 0 and
            // returns the Moment to live time before redrawing.
            logDebug("onResetToLiveTick: ");
            selectedItemId = 0;
            Moment moment = model.getMoment();
            moment.setLive();
            moment.dispatchChangeIfDirty();
            updateNotificationQuietly();
        }
    };
    /**
     * Registered on the application context in start() for the four actions in its filter; each
     * broadcast is passed on to handleIntent().
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            logDebug("onReceive: intent=%s", intent);
            handleIntent(intent);
        }
    };
    private EventListener backgroundDownloadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // On screen-on, clears any download delay set at screen-off by weatherDelayListener;
            // then, only for a provider the remote config limits in background, calls
            // loadWeather(true, 300000, false), the gap being 5 * 60 * 1000 ms.
            LocationWeather weatherRequest = model.getLocation().weather;
            CurrentWeather current = weatherRequest.current;
            current.setDownloadDelay(0);
            long repeatGap5min = 5 * 60 * 1000;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                current.loadWeather(true, repeatGap5min, false);
            }
            // Forecast gets the same treatment only while NotificationOptions.isForecastEnabled2()
            // holds.
            if (NotificationOptions.isForecastEnabled2()) {
                ForecastWeather forecast = weatherRequest.forecast;
                forecast.setDownloadDelay(0);
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
                    forecast.loadWeather(true, repeatGap5min, false);
                }
            }
        }
    };
    private EventListener updateListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Registered on AppHost's night-mode callbacks, so a night-mode switch redraws the
            // notification.
            updateNotificationQuietly();
        }
    };
    private EventListener weatherDelayListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // On screen-off, applies the remote "limit_background_weather_delay_ms" delay only to
            // current or forecast weather whose last response came from a provider limited in
            // background; the others keep their delay.
            long delay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms");
            CurrentWeather current = model.getLocation().weather.current;
            if (YoModel.remoteConfig.isProviderLimitedInBackground(current.getLastResponseProviderId())) {
                current.setDownloadDelay(delay);
            }
            if (NotificationOptions.isForecastEnabled2()) {
                ForecastWeather forecast = model.getLocation().weather.forecast;
                if (YoModel.remoteConfig.isProviderLimitedInBackground(forecast.getLastResponseLongtermProviderId())) {
                    forecast.setDownloadDelay(delay);
                }
            }
        }
    };
    private boolean started = false;
    /**
     * Id of the forecast item chosen by ACTION_FORECAST_ITEM_SELECTED, 0 when none; passed to
     * OngoingNotification.setWidth() on each redraw and reset to 0 when the scheduler fires.
     */
    private int selectedItemId = 0;
    /**
     * Created in start() as a DelayTimer of 5 * 60 * 1000 = 300000 ms; handleForecastItemIntent()
     * restarts it whenever the moment leaves live time.
     */
    private DelayTimer scheduler;

    /**
     * The id is the version code narrowed to int plus 30, e.g. version code 1200 gives 1230, and a
     * negative code falls back to 30. notify(), cancel() and startForeground() all take this id,
     * so they address one notification.
     */
    public static int buildNotificationId(Context context) {
        long vc = Platform.FeatureFlags.getVersionCode();
        int nid = (int)vc + 30;
        if (vc < 0) nid = 30;
        if (!loggedVersionCode) {
            Logger.logFormat("OngoingNotificationController", "buildNotificationId: vc=%d, nid=%d", vc, nid);
            loggedVersionCode = true;
        }
        // Reported on every call while the code is negative, not just the first, because only the
        // log line is guarded by loggedVersionCode.
        if (Config.crashReportingEnabled && vc < 0) {
            CrashReporter.logException(new IllegalStateException("Invalid version code - " + vc));
        }
        return nid;
    }

    /**
     * Registers channel "prima", the id every builder here posts to and the channel-block
     * broadcast is matched against.
     */
    private NotificationChannel createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Importance starts low and is raised to default on API 31 and above; badge and sound are
        // off either way.
        int importance = NotificationManager.IMPORTANCE_LOW;
        if (Build.VERSION.SDK_INT >= 31) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        String name = service.getResources().getString(R.string.temperature_in_status_bar);
        NotificationChannel channel = new NotificationChannel("prima", name, importance);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    private void onOptionsChange(Event e) {
        // Any options change redraws, unless the ongoing notification is switched off in
        // NotificationOptions.
        if (!NotificationOptions.isOngoingNotificationEnabled2()) {
            Logger.logTagged("OngoingNotificationController", "onOptionsChange: notification disabled. Skipping update ...");
            return;
        }
        updateNotificationQuietly();
    }

    /**
     * Returns true when it bails out on a missing locationId or item id, false after a redraw;
     * handleIntent() ignores the result.
     */
    private boolean handleForecastItemIntent(Intent intent) {
        long start = System.currentTimeMillis();
        String locationId = intent.getStringExtra("locationId");
        Utils.failIfNull(locationId, "Ouch!");
        // A missing locationId is reported to CrashReporter and the broadcast dropped before the
        // Moment is touched.
        if (locationId == null) {
            CrashReporter.logException(new IllegalArgumentException("location id NOT set"));
            return true;
        }

        String dateStr = intent.getStringExtra("date");
        long day = DateTimeUtil.parseDate(dateStr);

        dateStr = intent.getStringExtra("time");
        long time = DateTimeUtil.parseDateLocal(dateStr);

        Moment moment = model.getMoment();
        // Precedence is date, then time, then live: a nonzero parsed "date" selects that day,
        // re-set only when it is another day or dayPart is not "day"; else a nonzero "time" sets
        // that local time if it differs; else the Moment returns to live. For example, today's
        // date with dayPart "day" leaves the Moment as it is.
        if (day != 0) {
            if (DateTimeUtil.daysBetween(moment.getLocalTime(), day) != 0L || !"day".equals(moment.dayPart)) {
                moment.setLocalDay(day);
            }
        } else if (time != 0) {
            if (moment.getLocalTimeMs() != time) {
                moment.setLocalTime(time);
            }
        } else {
            if (!moment.isLive()) {
                moment.setLive();
            }
        }

        Utils.failIfFalse(intent.hasExtra("extra_item_id"), "Ouch!");
        // Checked after the Moment has already moved, so a missing item id keeps the new time but
        // the previous selectedItemId.
        if (!intent.hasExtra("extra_item_id")) {
            CrashReporter.logException(new IllegalArgumentException("onIntent: selected item id missing"));
            return true;
        }

        selectedItemId = intent.getIntExtra("extra_item_id", -1);
        Utils.failIfTrue(selectedItemId == -1, "Ouch!");

        // Change is dispatched once here, after date or time and the item id are both settled.
        moment.dispatchChangeIfDirty();
        if (Logger.debugEnabled) {
            Logger.logFormat("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - start);
        }

        // A non-live Moment gets cancel() then start(), so the countdown begins again from this
        // selection; back at live time a running timer is stopped so no reset fires.
        if (!moment.isLive()) {
            scheduler.cancel();
            scheduler.start();
        } else {
            if (scheduler.isRunning()) {
                scheduler.stop();
            }
        }
        updateNotificationQuietly();
        return false;
    }

    private void handleIntent(Intent intent) {
        // Routes by action. UPDATE clears AppHost's initialized flag before redrawing; the
        // block-state actions redraw only when unblocking, the channel one only for channel
        // "prima"; other actions do nothing.
        final String action = intent.getAction();
        if ("yo.notification.UPDATE".equals(action)) {
            AppHost.getInstance().initialized = false;
            updateNotificationQuietly();
            return;
        }
        if ("yo.notification.ACTION_FORECAST_ITEM_SELECTED".equals(action)) {
            handleForecastItemIntent(intent);
            return;
        }
        if ("android.app.action.APP_BLOCK_STATE_CHANGED".equals(action)) {
            boolean blocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            if (!blocked) {
                updateNotificationQuietly();
            }
        }
        if ("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED".equals(action)) {
            String channelId = intent.getStringExtra("android.app.extra.NOTIFICATION_CHANNEL_ID");
            boolean blocked = intent.getBooleanExtra("android.app.extra.BLOCKED_STATE", false);
            if ("prima".equals(channelId) && !blocked) {
                updateNotificationQuietly();
            }
        }
    }

    /**
     * Posts a bare ongoing notification, minimum priority, secret visibility and the empty
     * standard layout, under the shared id, so startForeground() has a notification before any
     * model exists.
     */
    private Notification postInitialStubNotification() {
        if (OngoingNotificationService.logEnabled) {
            Logger.log("OngoingNotificationController.postInitialStubNotification()");
        }
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(service, "prima");
        int apiLevel = Build.VERSION.SDK_INT;
        int priority;
        priority = Notification.PRIORITY_MIN;
        b.setPriority(priority);
        b.setCategory("status");
        b.setVisibility(Notification.VISIBILITY_SECRET);
        b.setAutoCancel(false);
        b.setOnlyAlertOnce(true);
        b.setOngoing(true);
        if (apiLevel >= Build.VERSION_CODES.O) {
            b.setChannelId("prima");
        }
        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.standard_notification_layout);
        b.setContent(remoteViews);
        b.setSmallIcon(R.drawable.ic_yowindow_transparent);
        b.setContentTitle("YoWindow");
        b.setContentText("");
        Notification notification = b.build();
        notificationManager.notify(buildNotificationId(service), notification);
        notificationShown = true;
        return notification;
    }

    /**
     * Entry point for listeners and broadcasts: a failed build is reported to CrashReporter and
     * nothing new is posted, so the previous notification stays shown.
     */
    private void updateNotificationQuietly() {
        try {
            updateNotification();
        } catch (UpdateException e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Acts only when DeviceQuirks.isMiui is set: reads the notification's extraNotification field
     * reflectively and calls setCustomizedIcon(true) on it. Any reflection failure, such as a
     * missing field, class or method, is swallowed and the notification is posted unchanged.
     */
    private void applyMiuiCustomIcon(Notification notification) {
        if (DeviceQuirks.isMiui) {
            try {
                Field extraField = notification.getClass().getDeclaredField("extraNotification");
                Object extraHost = extraField.get(notification);
                Class miuiNotificationType = Class.forName("android.app.MiuiNotification");
                Method setCustomizedIcon = miuiNotificationType.getMethod("setCustomizedIcon", boolean.class);
                setCustomizedIcon.invoke(extraHost, true);
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Returns the posted notification, or null without posting when resources failed to load;
     * throws UpdateException when the builder's build() throws NullPointerException.
     */
    private Notification updateNotification() throws UpdateException {
        if (OngoingNotificationService.logEnabled) {
            Logger.log("OngoingNotificationController.updateNotification()");
        }

        // Skipped entirely when the app's resources failed to load. start() has the same guard, so
        // the service stays idle in that case.
        if (AppHolder.resourceError != null) return null;

        long start = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(service, "prima");
        // Priority is high unless the temperature display is disabled in options, which drops it
        // to minimum.
        int priority = Notification.PRIORITY_HIGH;
        if (!NotificationOptions.temperatureOptions.isEnabled()) priority = Notification.PRIORITY_MIN;
        int apiLevel = Build.VERSION.SDK_INT;
        b.setPriority(priority);
        b.setCategory("status");
        if (apiLevel >= Build.VERSION_CODES.O) {
            b.setChannelId("prima");
        }
        // Lock-screen visibility is public only when that option is on, otherwise secret.
        int visibility = Notification.VISIBILITY_SECRET;
        if (NotificationOptions.isLockScreenEnabled()) visibility = Notification.VISIBILITY_PUBLIC;
        b.setVisibility(visibility);
        // Content comes from OngoingNotification: expansion follows the forecast option and the
        // selected item id goes to setWidth().
        OngoingNotification ongoingNotification = new OngoingNotification(service, model);
        ongoingNotification.setExpanded(NotificationOptions.isForecastEnabled2());
        ongoingNotification.setWidth(selectedItemId);
        ongoingNotification.updateNotification(b);
        b.setAutoCancel(false);
        b.setOnlyAlertOnce(true);
        b.setOngoing(true);
        Notification notification;
        try {
            notification = b.build();
        }
        catch (NullPointerException e) {
            throw new UpdateException();
        }
        applyMiuiCustomIcon(notification);
        if (Logger.debugEnabled) {
            Logger.logFormat("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - start);
        }
        // Non-short-circuit so that both checks always run
        boolean systemNotificationsDisabled = !DeviceUtils.areNotificationsEnabled2(service) | !DeviceUtils.isChannelEnabled(service, "prima");
        // Acts only when the blocked state changes: newly blocked resets the
        // "temperatureNotificationMissing" offer, recovery logs an analytics event, and the stored
        // flag is updated so the next call sees no change.
        if (NotificationOptions.isOngoingNotificationSystemBlocked2() != systemNotificationsDisabled) {
            if (systemNotificationsDisabled) {
                GeneralOptions.resetNextOfferLaunch("temperatureNotificationMissing");
            }
            else {
                Analytics.logEvent("temperature_notification_recovered", null);
            }

            NotificationOptions.setOngoingNotificationSystemBlocked(systemNotificationsDisabled);
        }
        long stub = System.currentTimeMillis();
        int mid = buildNotificationId(service);
        Utils.failIfFalse(NotificationOptions.isOngoingNotificationEnabled2(), "Disabled!");
        if (!NotificationOptions.isOngoingNotificationEnabled2()) {
            CrashReporter.logException(new RuntimeException("Notification is disabled in settings"));
        }
        // Reposting under the same id replaces the shown notification rather than adding another.
        notificationManager.notify(mid, notification);
        notificationShown = true;
        Logger.logFormat("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - stub);
        return notification;
    }

    /**
     * Only stores the service; nothing is registered until start().
     */
    public OngoingNotificationController(OngoingNotificationService service) {
        this.service = service;
    }

    /**
     * Returns at once when model is null, which is the case before start(), after a start()
     * skipped for a resource error, and after a previous stop().
     */
    public void stop() {
        if (model == null) {
            return;
        }

        cancelNotification(service);
        notification = null;

        LocationWeather weatherRequest = model.getLocation().weather;
        CurrentWeather current = weatherRequest.current;
        ForecastWeather forecast = weatherRequest.forecast;
        MomentModel momentModel = model.getMomentModel();
        momentModel.onChange.remove(momentListener);
        current.setAutoUpdate(false);
        forecast.setAutoUpdate(false);
        // Disposed only after its moment listener is removed and auto-updates are off, since those
        // steps read objects reached through the model.
        model.dispose();
        model = null;

        service.getApplicationContext().unregisterReceiver(intentReceiver);
        intentReceiver = null;
        AppHost.getInstance().screenOnCallbacks.remove(backgroundDownloadListener);
        AppHost.getInstance().screenOffCallbacks.remove(weatherDelayListener);
        AppHost.getInstance().nightModeCallbacks.remove(updateListener);

        YoModel.options.onChange.remove(optionsListener);
        YoModel.remoteConfig.onChange.remove(remoteConfigListener);
        scheduler.changeEvent.remove(resetToLiveListener);
        scheduler.stop();
        scheduler = null;
    }

    /**
     * Static so callers without a controller can remove the notification; the id from
     * buildNotificationId() matches every notify() here.
     */
    public static void cancelNotification(Context context) {
        if (OngoingNotificationService.logEnabled) {
            Logger.log("OngoingNotificationController.cancelNotification()");
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(buildNotificationId(context));
        notificationShown = false;
    }

    /**
     * The "prima" channel is created only here, on API 26 and above, so later posts from start()
     * rely on this having run first; the stub and startForeground() share one id.
     */
    public void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }
        notification = postInitialStubNotification();
        if (OngoingNotificationService.logEnabled) {
            Logger.log("OngoingNotificationController.onCreate(), before startForeground()");
        }
        int mid = buildNotificationId(service);

        service.startForeground(mid, notification);
    }

    public void handleStartIntent(Intent intent) {
        // A null start intent is ignored, and only the UPDATE action triggers a redraw.
        if (intent == null) return;
        if ("yo.notification.UPDATE".equals(intent.getAction())) {
            updateNotificationQuietly();
        }
    }

    public void start() {
        if (OngoingNotificationService.logEnabled) {
            Logger.log("OngoingNotificationController.start()");
        }

        // Does nothing while resources failed to load, matching the guard in updateNotification();
        // calling again without stop() throws.
        if (AppHolder.resourceError != null) return;

        if (model != null) {
            throw new RuntimeException("OngoingNotificationController already started");
        }

        model = new NotificationLocationModel();
        Location location = model.getLocation();
        LocationWeather weatherRequest = location.weather;
        CurrentWeather current = weatherRequest.current;
        ForecastWeather forecast = weatherRequest.forecast;
        MomentModel momentModel = model.getMomentModel();

        // Listens for the two app actions and for the system's app and channel block-state
        // changes.
        IntentFilter filter = new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        filter.addAction("yo.notification.UPDATE");
        filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
        filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
        service.getApplicationContext().registerReceiver(intentReceiver, filter);

        AppHost.getInstance().screenOnCallbacks.add(backgroundDownloadListener);
        AppHost.getInstance().screenOffCallbacks.add(weatherDelayListener);
        AppHost.getInstance().nightModeCallbacks.add(updateListener);
        momentModel.onChange.add(momentListener);
        // Home is selected before weather setup, so the cache loads and auto-updates below use its
        // id.
        location.select("#home");

        boolean checkSchedule = false;
        // checkSchedule needs both DeviceUtils.enabled and the remote flag
        // "schedule_downloads_when_foreground_service_2"; when set, current and forecast weather
        // are first filled from cache.
        if (DeviceUtils.enabled && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2")) {
            checkSchedule = true;
        }

        // With Config.verboseEnabled set, none of the weather setup below runs.
        if (!Config.verboseEnabled) {
            if (checkSchedule) {
                LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
                locationManager.updateWeatherFromCache(location.getId(), "current");
                locationManager.updateWeatherFromCache(location.getId(), "forecast");
            }
            boolean availableBackgroundConfig = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            boolean foregroundEnabled = true;
            // Auto-update is off only when aggressive background download is disallowed and the
            // schedule flag is on: allowed=false with flag=true gives false, any other pair gives
            // true.
            if (!availableBackgroundConfig && YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2")) {
                foregroundEnabled = false;
            }
            // Each updater is marked background and given the long retry intervals before its
            // auto-update is switched on.
            WeatherUpdater updater = current.getAutoUpdater();
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            updater.background = true;
            current.setAutoUpdate(foregroundEnabled);

            updater = forecast.getAutoUpdater();

            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            forecast.setAutoUpdate(foregroundEnabled && NotificationOptions.isForecastEnabled2());
        }

        try {
            updateNotification();
        } catch (UpdateException e) {
            CrashReporter.logException(e);
        }

        // The reset timer and the options and remote-config listeners are attached last; stop()
        // detaches the same set.
        scheduler = new DelayTimer(5 * 60 * 1000, 1);
        scheduler.changeEvent.add(resetToLiveListener);
        YoModel.options.onChange.add(optionsListener);
        YoModel.remoteConfig.onChange.add(remoteConfigListener);
    }

    /**
     * Thrown only by updateNotification() when the builder fails; each caller catches it and
     * reports it to CrashReporter.
     */
    private class UpdateException extends Exception {
    }

    /**
     * Prefixes the class name to a message formatted by String.format rules.
     */
    private void logDebug(String format, Object... args) {
        Logger.log("OngoingNotificationController::" + String.format(format, args));
    }
}
