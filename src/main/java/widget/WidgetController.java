/*
 * Drives one home-screen weather widget. start hooks the widget's location and weather into
 * background auto-update, refreshWeather loads current weather and, when showForecast is set, the
 * forecast, and doUpdateRemoteViews redraws through the subclass's updateWidget. isRefreshing and
 * the two pending task fields are shared state: a redraw after a refresh happens only once both
 * task fields are null again. start must run before the listeners do any work. dispose unregisters
 * what start and refreshWeather registered and nulls widgetData, after which isDisposed is true
 * and deferred callbacks skip their work.
 */
package widget;

import log.Logger;
import core.AppHolder;
import app.core.AppHost;
import app.core2.Config;
import app.event.Signal;
import intents.WidgetIntents;
import i18n.Strings;
import app.util.UnitValue;
import app.util4.DeviceUtils;
import app.util4.PendingIntentKt;
import compat.WidgetManagerCompat;
import app.widget.WidgetConfigurationActivity;
import widgets.WidgetData;
import widget.WidgetInfo;
import app.widget.WidgetOptions;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.widget.small.NanoWidgetProvider;

import java.util.concurrent.TimeUnit;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.weather.CurrentWeather;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.WeatherUpdater;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherLoadTask;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Pressure;

public abstract class WidgetController {
    /**
     * Used to line up the final redraw with a whole number of seconds after lastRefreshTime.
     */
    private static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);
    public static boolean enabled = true;
    /**
     * Static and shared by every controller. It is incremented before each use, so the first
     * request code is 1001 and no two pending intents built here share a code. This keeps
     * FLAG_UPDATE_CURRENT from overwriting the extras of another widget's intent.
     */
    public static int requestCounter = 1000;
    /**
     * Set when a refresh starts, and read by checkLoadFinished to compute the alignment delay.
     */
    private long lastRefreshTime;
    private String logTag;
    protected final int widgetIndex;
    /**
     * True while at least one load task from refreshWeather is still pending. It blocks new
     * refreshes and updateViews, and it makes createRefreshPendingIntent return null.
     */
    protected boolean isRefreshing;
    protected Context context;
    protected final WidgetInfo widgetInfo;
    private WidgetConfig theme;
    protected WidgetData widgetData;
    private boolean configured;
    private WidgetOptions options;
    protected boolean showForecast;
    /**
     * When non-null, the current-weather load is still running and its finish listener is
     * attached. checkLoadFinished waits until this field and forecastTask are both null.
     */
    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask forecastTask;
    /**
     * Only a location change that reports switched has an effect. It then reloads the current
     * weather from cache for the widget's location, and only when verbose mode is off and
     * DeviceUtils is enabled.
     */
    private EventListener locationSwitchListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if(((LocationDelta)((DeltaEvent)event).delta).switched && !Config.verboseEnabled) {
                if(DeviceUtils.enabled) {
                    Location location = WidgetController.this.widgetData.getLocation();
                    AppHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "current");
                }
            }
        }
    };
    /**
     * Re-applies the remote-config permission for aggressive background download to the current
     * weather's auto-update each time the config changes.
     */
    private EventListener remoteConfigListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            boolean availableInBackground = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            WidgetController.this.widgetData.getLocation().weather.current.setAutoUpdate(availableInBackground);
        }
    };
    /**
     * Runs on screen on. It first clears any download delay left by the screen-off listener. For a
     * provider limited in background, it forces a reload with a pause of 5 * 60 s = 300000 ms,
     * then calls the subclass hook.
     */
    private EventListener backgroundWeatherListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            CurrentWeather currentWeather = WidgetController.this.widgetData.getLocation().weather.current;
            currentWeather.setDownloadDelay(0);
            String providerId = currentWeather.getLastResponseProviderId();
            if(YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
                boolean force = true;
                long pause = TimeUnit.SECONDS.toMillis(5 * 60);
                currentWeather.loadWeather(force, pause, false);
            }

            WidgetController.this.onBackgroundWeatherUpdate();
        }
    };
    /**
     * Runs on screen off. For a provider limited in background, it slows further downloads using
     * the remote delay parameter, then calls the subclass hook.
     */
    private EventListener backgroundForecastListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            CurrentWeather currentWeather = WidgetController.this.widgetData.getLocation().weather.current;
            String providerId = currentWeather.getLastResponseProviderId();
            if(YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
                currentWeather.setDownloadDelay(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"));
            }

            WidgetController.this.onBackgroundForecastUpdate();
        }
    };

    /**
     * Detaches itself and clears currentWeatherTask before calling checkLoadFinished, so that
     * check sees this task as done. It passes force=false, so the redraw may still be delayed for
     * alignment.
     */
    private EventListener currentWeatherFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            WidgetController.this.logDebug(WidgetController.this.logTag, "onEvent: %s, finished=%b", new Object[]{event, Boolean.valueOf(WidgetController.this.currentWeatherTask.isFinished())});

            WidgetController.this.currentWeatherTask.onFinishSignal.remove(WidgetController.this.currentWeatherFinishListener);
            WidgetController.this.currentWeatherTask = null;
            WidgetController.this.checkLoadFinished(false);
        }
    };

    private EventListener forecastFinishListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            WidgetController.this.logDebug(WidgetController.this.logTag, "onEvent: %s, finished=%b", new Object[]{event, Boolean.valueOf(WidgetController.this.forecastTask.isFinished())});

            WidgetController.this.forecastTask.onFinishSignal.remove(WidgetController.this.forecastFinishListener);
            WidgetController.this.forecastTask = null;
            WidgetController.this.checkLoadFinished(false);
        }
    };

    /**
     * Dispatched on every redraw attempt, even when remoteViewsUpdateEnabled is false, so
     * listeners can observe redraw requests made without drawing.
     */
    public Signal updateQueue = new Signal<>();
    public boolean remoteViewsUpdateEnabled = true;
    protected boolean disposed = false;
    private boolean started = false;
    protected boolean active = true;

    /**
     * Fails fast on a widget with no locationId. The theme starts as the model's shared widget
     * config until setTheme replaces it.
     */
    public WidgetController(Context context, WidgetInfo widgetInfo, String logTag) {
        this.context = context;
        this.logTag = logTag;
        String locationId = widgetInfo.locationId;
        if(locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.widgetData = new WidgetData(widgetInfo);
        this.widgetIndex = widgetInfo.widgetIndex;
        this.widgetInfo = widgetInfo;
        this.logDebug(logTag, "init: " + this.widgetInfo.widgetId);
        this.setTheme(AppHost.getInstance().getModel().getWidgetConfig());
    }

    /**
     * The broadcast is limited to this app's package and carries the widget id, so the receiver
     * can route the refresh to the right controller.
     */
    private Intent createRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("extra_widget_id", this.widgetData.getInfo().widgetId);
        return intent;
    }

    public static void openActivity(Context context, String locationId, String date, String time) {
        Intent intent = WidgetIntents.createMainIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        intent.addFlags(268468224);
        context.startActivity(intent);
    }

    /**
     * Redraws only when no task is pending. An unforced call that lands more than 20 ms past a
     * whole second defers the redraw. For example, finishing 2350 ms after the refresh gives
     * remainder 350 and delay 650, so the redraw happens 3000 ms after the refresh. Finishing at
     * 2010 ms gives remainder 10 and draws at once.
     */
    private void checkLoadFinished(boolean force) {
        Logger.debug(this.logTag, "onLoadFinish: f=%b", new Object[]{Boolean.valueOf(force)});
        if(this.currentWeatherTask != null) {
            this.logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
        } else if(this.forecastTask != null) {
            this.logDebug(this.logTag, "onLoadFinish: tasks NOT ready");
        } else {
            long elapsed = System.currentTimeMillis() - this.lastRefreshTime;
            long remainder = elapsed % ONE_SECOND_MS;
            if(!force && remainder > 20L) {
                long delay = ONE_SECOND_MS - remainder;
                this.logDebug(this.logTag, "onLoadFinish: delaying because of animation %d", new Object[]{Long.valueOf(delay)});
                final WidgetController controller = this;
                // The deferred call passes force=true, so it cannot be delayed a second time.
                AppHolder.getInstance().getThreadController().postDelayed(() -> {return controller.onDelayedLoadFinish();}, delay);
            } else {
                Logger.info(this.logTag, "onLoadFinish: all tasks finished");
                // isRefreshing is cleared before drawing, so the redrawn views get a refresh
                // pending intent again.
                this.isRefreshing = false;
                this.doUpdateRemoteViews();
            }
        }
    }

    /**
     * getWidgetOptions runs outside the try block, so a WidgetServiceDeadException from it
     * propagates to the caller. Only failures in updateWidget are caught.
     */
    private void doUpdateRemoteViews() {
        this.updateQueue.dispatch(new Event("doUpdateRemoteViews"));
        if(this.remoteViewsUpdateEnabled) {
            Bundle options = this.getWidgetOptions();
            WidgetOptions wo = new WidgetOptions(options);
            if(Config.crashReportingEnabled) {
                // A null size list is logged as the whole options object. Otherwise each reported
                // size is logged.
                if(wo.getSizes() == null) {
                    this.logDebug(this.getLogTag(), "updating view: %s", new Object[]{wo});
                } else {
                    for(SizeF size : wo.getSizes()) {
                        this.logDebug(this.getLogTag(), "updating view: widget size %s", new Object[]{size});
                    }
                }
            }

            try {
                this.updateWidget();
            } catch (Exception e) {
                Logger.error(e);
                // Outside debug mode, a failed redraw is only logged, and the widget keeps its
                // previous views.
                if(Config.debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Builds an update broadcast for the small widget provider. A fresh request code keeps pending
     * intents for different widgets apart.
     */
    public static PendingIntent createAppWidgetUpdateIntent(Context context, int appWidgetId, String locationId, int targetId) {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String)null);
        intent.putExtra("extra_target_id", targetId);
        PendingIntent pendingIntent = PendingIntentKt.getBroadcastPendingIntent(context, ++requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static Intent createWidgetIntent(Class<? extends WidgetConfigurationActivity> aClass, Context context, int widgetId) {
        Intent intent = new Intent(context, aClass);
        intent.setFlags(268468224);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    public String getLogTag() {
        // With logging enabled, the object's toString is used so that different controller
        // instances can be told apart.
        return Config.logEnabled?this.toString():this.logTag;
    }

    protected void openLocationActivity(String day, String hour) {
        String locationId = this.widgetData.getLocation().getId();
        openActivity(this.context, locationId, day, hour);
    }

    protected void logDebug(String logTag, String message, Object... args) {
        if(Logger.enabled) {
            Logger.debug(logTag, message, args);
        }

    }

    /**
     * Only logs the new options and orientation; it changes no state and does not redraw.
     */
    public void onAppWidgetOptionsChanged(Bundle newOptions) {
        WidgetOptions wo = new WidgetOptions(newOptions);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == 1;
        Logger.debug(this.logTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", new Object[]{Boolean.valueOf(isPortrait), wo});
    }

    /**
     * Ignored while a refresh is pending. Each load is forced with no pause. A null task is a
     * broken precondition: it throws when crash reporting is on and is otherwise reported and
     * treated as done. A task that is still running is stored and gets its finish listener, and
     * that listener later drives the final redraw.
     */
    public void refreshWeather() {
        Logger.debug(this.logTag, "onRefreshWeather: myIsRefreshing=%b", new Object[]{Boolean.valueOf(this.isRefreshing)});
        if(!this.isRefreshing) {
            this.lastRefreshTime = System.currentTimeMillis();
            WeatherLoadTask currentWeatherReloadTask = this.widgetData.getWeatherHolder().location.weather.current.loadWeather(true, 0L, true);
            boolean currentWeatherFinished = currentWeatherReloadTask == null?true:currentWeatherReloadTask.isFinished();
            boolean showRefreshInProgress;
            if(currentWeatherReloadTask == null) {
                if(Config.crashReportingEnabled) {
                    throw new RuntimeException("currentWeatherReloadTask null");
                }

                Config.reportAssertWithLabel("onWidgetRefresh", "currentWeatherReloadTask null");
                showRefreshInProgress = false;
            } else if(!currentWeatherFinished) {
                this.currentWeatherTask = currentWeatherReloadTask;
                this.currentWeatherTask.onFinishSignal.add(this.currentWeatherFinishListener);
                showRefreshInProgress = true;
            } else {
                showRefreshInProgress = false;
            }

            Logger.debug(this.logTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", new Object[]{currentWeatherReloadTask, Boolean.valueOf(currentWeatherFinished)});
            if(this.showForecast) {
                WeatherLoadTask forecastLoadTask = this.widgetData.getWeatherHolder().location.weather.forecast.loadWeather(true, 0L, true);
                boolean forecastTaskFinished = forecastLoadTask == null?true:forecastLoadTask.isFinished();
                boolean showForecastRefreshInProgress;
                if(forecastLoadTask == null) {
                    if(Config.crashReportingEnabled) {
                        throw new RuntimeException("forecastTask null");
                    }

                    Config.reportAssertWithLabel("onWidgetRefresh", "forecastTask null");
                    showForecastRefreshInProgress = false;
                } else if(!forecastTaskFinished) {
                    this.forecastTask = forecastLoadTask;
                    this.forecastTask.onFinishSignal.add(this.forecastFinishListener);
                    showForecastRefreshInProgress = true;
                } else {
                    showForecastRefreshInProgress = false;
                }

                // The widget shows refreshing if either load is still pending.
                showRefreshInProgress |= showForecastRefreshInProgress;
                Logger.debug(this.logTag, "onRefreshWeather: forecastTask=%s, finished=%b", new Object[]{forecastLoadTask, Boolean.valueOf(forecastTaskFinished)});
            }

            this.isRefreshing = showRefreshInProgress;
            Logger.debug(this.logTag, "onRefreshWeather: show refreshing=%b", new Object[]{Boolean.valueOf(showRefreshInProgress)});
            // Draws at once, so the in-progress state is shown. If nothing was pending, this is
            // the only redraw, because checkLoadFinished is reached only through the finish
            // listeners.
            this.doUpdateRemoteViews();
        }
    }

    public void selectWidgetLocation() {
        // Selection completes later. The callback checks isDisposed because dispose may run first.
        this.widgetData.getLocation().select(widgetData.getInfo().locationId, () -> {
            if (!isDisposed()) this.updateViews();
        });
    }

    /**
     * Opens the main activity for this widget's location by sending an activity pending intent
     * right away. A cancelled intent is only printed.
     */
    protected void sendWidgetIntent() {
        Intent i = WidgetIntents.createMainIntent(this.context);
        i.putExtra("appWidgetId", this.widgetData.getInfo().widgetId);
        i.putExtra("locationId", this.widgetData.getLocation().getId());
        PendingIntent pendingIntent = PendingIntentKt.getActivityPendingIntent(this.getContext(), this.nextRequestCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    public void start() {
        if(Logger.enabled) {
            Logger.log("WidgetController.start(), id=" + this.getWidgetId());
        }

        // Set before anything else, so isStarted reports true even while the location selection
        // below is still pending.
        this.started = true;
        Location location = widgetData.getLocation();
        location.onChange.add(this.locationSwitchListener);
        LocationWeather weather = location.weather;
        // Cache reload and auto-update setup are skipped entirely in verbose mode. The listeners
        // below are still registered.
        if(!Config.verboseEnabled) {
            if(DeviceUtils.enabled) {
                AppHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(widgetData.getInfo().locationId, "current");
            }

            CurrentWeather current = weather.current;
            WeatherUpdater updater = current.getAutoUpdater();
            // Marks the updater as background and gives it the long retry intervals for current
            // weather.
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            boolean availableInBackground = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed();
            current.setAutoUpdate(availableInBackground);
        }

        // These three registrations are undone in dispose.
        YoModel.remoteConfig.onChange.add(this.remoteConfigListener);
        AppHost.getInstance().screenOnCallbacks.add(this.backgroundWeatherListener);
        AppHost.getInstance().screenOffCallbacks.add(this.backgroundForecastListener);
        // Location.select only posts the selection: the controller draws once it is done.
        widgetData.getLocation().select(widgetData.getInfo().locationId, () -> {
            if (!isDisposed()) this.onStart();
        });
    }

    protected void updatePressure(RemoteViews views, int viewId) {
        MomentWeather weather = widgetData.getWeatherHolder().weather;
        Pressure pressure = weather.pressure;
        String s = Strings.get("Pressure");
        s = s + " ";
        // Shows "?" after the label when the pressure has an error or no weather is available.
        if(pressure.error != null || !weather.have) {
            s = s + "?";
        } else {
            s = s + WeatherUtil.formatPressureValue(weather);
            if(!Float.isNaN(pressure.trend)) {
                ;
            }
        }

        this.setTextAndColor(views, viewId, s);
    }

    /**
     * Skipped during a refresh, because the finish path will redraw once the tasks end.
     */
    public void updateViews() {
        if(!this.isRefreshing) {
            this.doUpdateRemoteViews();
        }

    }

    protected void applyTextColor(RemoteViews views, int viewId) {
        // The device theme keeps the layout's own colors. Other themes OR in a full alpha byte, so
        // the color is always opaque. For example, 0x336699 becomes 0xFF336699.
        if(this.getTheme().theme != WidgetConfig.ThemeMode.THEME_DEVICE) {
            views.setTextColor(viewId, -16777216 | this.theme.textColor);
        }

    }

    protected void setTextAndColor(RemoteViews views, int viewId, String text) {
        views.setTextViewText(viewId, text);
        this.applyTextColor(views, viewId);
    }

    protected void setRefreshClickIntent(RemoteViews views) {
        // Gets null while refreshing, because createRefreshPendingIntent returns null in that
        // state.
        views.setOnClickPendingIntent(R.id.btn_refresh, this.createRefreshPendingIntent());
    }

    protected PendingIntent createRefreshPendingIntent() {
        if(this.isRefreshing) {
            return null;
        } else {
            Intent intent = this.createRefreshIntent();
            int requestCode = ++requestCounter;
            PendingIntent pendingIntent = PendingIntentKt.getBroadcastPendingIntent(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
        }
    }

    protected PendingIntent createUpdateIntent() {
        int appWidgetId = this.widgetData.getInfo().widgetId;
        // widgetIndex is passed as the target id extra.
        return createAppWidgetUpdateIntent(this.context, appWidgetId, this.widgetData.getLocation().getId(), this.widgetIndex);
    }

    /**
     * Order matters here. disposed is set first, so a deferred onDelayedLoadFinish stops. Task and
     * global listeners are then detached, so no callback reaches a released widgetData.
     */
    public void dispose() {
        this.logDebug(this.logTag, "dispose: id=%d", new Object[]{Integer.valueOf(this.getWidgetId())});
        this.disposed = true;
        if(this.currentWeatherTask != null) {
            this.currentWeatherTask.onFinishSignal.remove(this.currentWeatherFinishListener);
            this.currentWeatherTask = null;
        }

        if(this.forecastTask != null) {
            this.forecastTask.onFinishSignal.remove(this.forecastFinishListener);
            this.forecastTask = null;
        }

        Location location = this.widgetData.getLocation();
        if(location.onChange.hasListener(this.locationSwitchListener)) {
            location.onChange.remove(this.locationSwitchListener);
        }

        YoModel.remoteConfig.onChange.remove(this.remoteConfigListener);
        AppHost.getInstance().screenOnCallbacks.remove(this.backgroundWeatherListener);
        AppHost.getInstance().screenOffCallbacks.remove(this.backgroundForecastListener);
        this.updateQueue.removeAll();
        // The subclass cleanup runs before widgetData is released, so subclasses can still read
        // it.
        this.onDispose();
        this.widgetData.dispose();
        this.widgetData = null;
    }

    protected abstract void onDispose();

    @TargetApi(16)
    protected Bundle getWidgetOptions() {
        AppWidgetManager manager = WidgetManagerCompat.getManager(this.getContext());
        try {
            if(Config.logEnabled) {
            }

            // Any failure from the widget manager is rethrown as WidgetServiceDeadException.
            return manager.getAppWidgetOptions(this.widgetData.getInfo().widgetId);
        } catch (Exception e) {
            throw new WidgetController.WidgetServiceDeadException(e);
        }
    }

    protected abstract void updateWidget();

    public abstract RemoteViews createRemoteViews();

    /**
     * Posted by checkLoadFinished. It returns null because the thread controller expects a
     * UnitValue result.
     */
    private UnitValue onDelayedLoadFinish() {
        if(this.disposed || this.isDisposed()) {
            return null;
        }
        this.checkLoadFinished(true);
        return null;
    }

    public int getWidgetId() {
        return this.widgetData.getInfo().widgetId;
    }

    protected abstract void onStart();

    public boolean isConfigured() {
        return this.configured;
    }

    protected void onBackgroundForecastUpdate() {
    }

    protected void onBackgroundWeatherUpdate() {
    }

    protected Intent createIntent(Class<? extends WidgetConfigurationActivity> aClass) {
        return createWidgetIntent(aClass, this.context, this.widgetData.getInfo().widgetId);
    }

    public WidgetInfo getAppWidget() {
        return this.widgetInfo;
    }

    public WidgetData getWidgetData() {
        return this.widgetData;
    }

    /**
     * Uses the same static counter as the broadcast intents, so activity and broadcast request
     * codes never collide within this process.
     */
    public int nextRequestCode() {
        return ++requestCounter;
    }

    public WidgetConfig getTheme() {
        return this.theme;
    }

    public boolean isDisposed() {
        // widgetData becomes null only at the end of dispose.
        return this.widgetData == null;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void handleIntent(Intent intent) {
    }

    protected void openLocation() {
        this.openLocationActivity((String)null, (String)null);
    }

    public void setRemoteViewsUpdateEnabled(boolean remoteViewsUpdateEnabled) {
        this.remoteViewsUpdateEnabled = remoteViewsUpdateEnabled;
    }

    public void setOptions(WidgetOptions options) {
        this.options = options;
    }

    public WidgetOptions getOptions() {
        return this.options;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void setTheme(WidgetConfig theme) {
        this.theme = theme;
    }

    public static class WidgetServiceDeadException extends RuntimeException {
        public WidgetServiceDeadException(Exception e) {
            super(e);
        }
    }
}
