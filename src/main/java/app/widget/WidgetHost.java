/*
 * Keeps one controller per app widget id, building each from the stored widget config and its
 * provider type. start restores controllers for configured widgets that the platform still reports
 * as bound and whose location info is present. When the info is missing it queues a download, and
 * it purges unbound entries from the config. finishWidgetConfig and widgetCreated2 add controllers
 * later; each addition dispatches the id on widgetUpdates and ensures one broadcast receiver,
 * which routes refresh intents by widget id to the matching controller. Restore throws if the
 * AppHost model is not loaded yet.
 */
package app.widget;

import app.core.AppHost;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import app.core2.Analytics;
import app.core2.CrashReporter;
import analytics.ErrorLog;

import app.util3.Utils;

import log.Logger;
import core.AppHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.widget.inspector.InspectorWidgetController;

import app.widget.controller.MiniWidgetController;
import app.widget.controller.NanoWidgetController;

import clock.ClockWidgetController;
import app.util4.DisplayUtils;
import app.event.Signal;
import app.widget4.ForecastWidgetController;
import app.startup.LocationCache;

import yo.app.R;
import yo.host.work.DownloadLocationInfoWorker;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import widget.WidgetConfig;
import widget.WidgetController;
import widget.WidgetInfo;

public class WidgetHost {
    private Context context;
    private boolean started;
    private RefreshReceiver refreshReceiver;
    /**
     * Maps app widget id to its controller; SparseArray keeps keys sorted ascending, so every
     * keyAt loop visits widgets in id order.
     */
    private SparseArray<WidgetController> widgets = new SparseArray<>();
    /**
     * Fires with the widget id each time a controller is added.
     */
    public Signal<Integer> widgetUpdates = new Signal<>();

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.debug) {
                Logger.logFormat("WidgetHost", "onReceive: intent=%s", intent);
            }
            WidgetHost.this.onWidgetIntent(intent);
        }
    }

    public WidgetHost(Context context) {
        this.context = context;
    }

    private void onWidgetIntent(Intent intent) {
        // Intents without the widget id extra are ignored, since -1 is the default.
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId == -1) {
            return;
        }
        WidgetController wc = widgets.get(widgetId);
        Utils.assertNotNull(wc, String.format("WidgetController NOT found for widgetId=%d", widgetId));
        // A refresh for an id with no controller is reported with the registry size, the id and
        // the intent, then dropped without refreshing anything.
        if (wc == null) {
            ErrorLog.report("WidgetController NOT found",
                    String.format("widgets total=%d,widgetId=%d,onIntent=%s", widgets.size(), widgetId, intent));
            return;
        }
        wc.refreshWeather();
    }


    private void addWidget(int widgetId, WidgetController controller) {
        // put replaces any controller already stored under this id.
        widgets.put(widgetId, controller);
        notifyChanged();
        // Registration happens only once, so the receiver is created on the first addition only.
        registerRefreshReceiver();
        widgetUpdates.dispatch(widgetId);
    }

    private void registerRefreshReceiver() {
        // The field is the once-only guard: a second call finds it set and registers nothing.
        if (this.refreshReceiver == null) {
            this.refreshReceiver = new RefreshReceiver();
            IntentFilter intentFilter = new IntentFilter("yo.widget.ACTION_REFRESH");
            this.context.registerReceiver(this.refreshReceiver, intentFilter);
            if (Logger.debug) {
                Logger.logTagged("WidgetHost", "registerReceiver: receiver registered");
            }
        }
    }

    private void restoreWidgets() {
        // Creates the AppHost from the application context when it does not exist yet, so restore
        // can run from a cold start.
        if (!AppHost.isInitialized()) AppHost.create((yo.host.HostApplication) AppHolder.get().getContext());
        LocationCache hostModel = AppHost.getInstance().getModel();
        // Restoring needs the loaded model's widget config and location manager; an unloaded model
        // aborts start with IllegalStateException.
        if (!AppHost.getInstance().isModelLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        WidgetConfig config = hostModel.getWidgetConfig();
        LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
        List<WidgetInfo> widgetInfos = config.getWidgetInfos();
        if (Logger.debug) {
            Logger.log("Restoring widets, size=" + widgetInfos.size());
        }
        // One map is reused for every analytics event, and each event overwrites its "value" entry
        // before logging.
        Map<String, String> params = new HashMap<>();
        boolean haveWidgets = widgetInfos.size() != 0;
        params.put("value", Boolean.toString(haveWidgets));
        Analytics.logEvent("widgets_have", params);
        // The icon set event is logged only when at least one widget is configured.
        if (haveWidgets) {
            params.put("value", config.getIconSet());
            Analytics.logEvent("widgets_icon_set", params);
        }
        // Unbound ids are collected here and removed after the loop, so the config list is not
        // changed while it is being walked.
        List<Integer> purgeList = new ArrayList<>();
        int n = widgetInfos.size();
        for (int i = 0; i < n; i++) {
            WidgetInfo info = widgetInfos.get(i);
            String resolvedId = locationManager.resolveId(info.locationId);
            // A widget whose resolved location has no info is skipped this time; the info is
            // queued for download and the gap recorded with the crash reporter.
            if (LocationInfoCollection.getOrNull(resolvedId) == null) {
                CrashReporter.setString("locationId", info.locationId);
                CrashReporter.setString("resolvedId", resolvedId);
                CrashReporter.logException(new IllegalStateException("location info missing, skipped, loading info..."));
                DownloadLocationInfoWorker.enqueue(resolvedId, "WidgetHost");
            } else {
                // Entries with provider id -1 are neither restored nor purged.
                if (info.providerId != -1) {
                    String[] strArr = LandscapeOrganizerController.providerNames;
                    // A provider id at or beyond the names array length is logged as "?" instead
                    // of indexing out of range.
                    params.put("value", info.providerId < strArr.length ? strArr[info.providerId] : "?");
                    Analytics.logEvent("widgets_provider", params);
                    // The platform returns null info for an id that is no longer bound, which
                    // marks the entry for purge.
                    boolean isInstalled = AppWidgetManager.getInstance(this.context).getAppWidgetInfo(info.widgetId) != null;
                    if (Logger.debug) {
                        Logger.log("restore widget, id=" + info.widgetId + ", bound=" + isInstalled + ", providerId=" + info.providerId);
                    }
                    if (!isInstalled) {
                        purgeList.add(info.widgetId);
                    } else if (getWidget(info.widgetId) == null) {
                        WidgetController wc = widgetCreated2(AppHolder.get().getContext(), info.providerId, info.widgetId);
                        if (wc != null) {
                            wc.start();
                        }
                    }
                }
            }

        }
        int n2 = purgeList.size();
        for (int i2 = 0; i2 < n2; i2++) {
            Integer id = purgeList.get(i2);
            config.removeWidget(id.intValue());
            Logger.log("widget purged, id=" + id);
        }
        // The config is flushed only when something was actually purged.
        if (!purgeList.isEmpty()) {
            hostModel.getWidgetConfig().flushChanges();
        }
    }

    /**
     * Provider type 1 maps to mini, 2 to nano, 3 to forecast, 4 to inspector, and 5 or 6 to the
     * clock controller; any other value throws RuntimeException.
     */
    public WidgetController createController(Context context, int providerType, WidgetInfo widgetInfo) {
        if (providerType == 1) {
            return new MiniWidgetController(context, widgetInfo);
        }
        if (providerType == 2) {
            return new NanoWidgetController(context, widgetInfo);
        }
        if (providerType == 3) {
            return new ForecastWidgetController(context, widgetInfo);
        }
        if (providerType == 4) {
            return new InspectorWidgetController(context, widgetInfo);
        }
        if (providerType == 5 || providerType == 6) {
            return new ClockWidgetController(context, widgetInfo);
        }
        throw new RuntimeException("Unexpected widget provider id: " + providerType);
    }

    /**
     * Returns the lowest-id controller whose widget location id is "#home", or null when none
     * matches.
     */
    public WidgetController findHomeWidget() {
        WidgetController wc;
        int n = widgets.size();
        for (int i = 0; i < n; i++) {
            wc = widgets.get(widgets.keyAt(i));
            if ("#home".equals(wc.getWidgetData().getLocation().getId())) {
                return wc;
            }
        }
        return null;
    }

    /**
     * Builds a new list, so callers can change it without touching the registry; null entries are
     * left out.
     */
    public List<WidgetController> getWidgets() {
        WidgetController controller;
        List<WidgetController> result = new ArrayList<>();
        for (int i = 0; i < this.widgets.size(); i++) {
            int widgetId = widgets.keyAt(i);
            controller = this.widgets.get(widgetId);
            if (controller != null) {
                result.add(controller);
            }
        }
        return result;
    }

    /**
     * Widths for types 1, 4, 5 and 6 come from dimension resources converted to dp through the
     * host's own context, while types 2 and 3 are fixed. For example, type 2 gives 58 by 68 for
     * both pairs; unknown types throw RuntimeException.
     */
    public WidgetSize getWidgetSize(Context context, int providerId) {
        int dimenResToDp;
        if (providerId == 1) {
            dimenResToDp = DisplayUtils.dimenResToDp(this.context, R.dimen.mini_widget_min_width);
            return new WidgetSize(dimenResToDp, 68, dimenResToDp, 68);
        } else if (providerId == 2) {
            return new WidgetSize(58, 68, 58, 68);
        } else {
            if (providerId == 3) {
                return new WidgetSize(304, 153, 304, 153);
            }
            if (providerId == 4) {
                dimenResToDp = DisplayUtils.dimenResToDp(this.context, R.dimen.inspector_widget_min_width);
                return new WidgetSize(dimenResToDp, 145, dimenResToDp, 145);
            } else if (providerId == 5) {
                dimenResToDp = DisplayUtils.dimenResToDp(this.context, R.dimen.clock_widget_min_width);
                return new WidgetSize(dimenResToDp, 145, dimenResToDp, 145);
            } else if (providerId == 6) {
                dimenResToDp = DisplayUtils.dimenResToDp(this.context, R.dimen.small_clock_widget_min_width);
                return new WidgetSize(dimenResToDp, 58, dimenResToDp, 58);
            } else {
                throw new RuntimeException("Unexpected widget provider id: " + providerId);
            }

        }
    }

    /**
     * Stores the chosen location for the widget, flushes the config and re-selects the location on
     * live controllers. If the widget has no controller yet and its location info is available, it
     * creates and starts one.
     */
    public void finishWidgetConfig(int providerId, int widgetId, String locationId, boolean showControls) {
        WidgetInfo widgetInfo;
        if (Logger.debug) {
            Logger.log("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        }
        // The check runs after stripGn, so an id that strips down to nothing is rejected as well
        // as a plain empty one.
        if ("".equals(LocationId.stripGn(locationId))) {
            throw new IllegalArgumentException("locationId is an empty string");
        }
        LocationCache cache = AppHost.getInstance().getModel();
        WidgetConfig config = cache.getWidgetConfig();
        WidgetInfo storedInfo = config.getWidgetInfo(widgetId);

        // A widget with no stored info gets new info under this provider id; an existing entry
        // keeps its stored provider id.
        if (storedInfo == null) {
            widgetInfo = new WidgetInfo(widgetId, providerId, locationId);
            config.addWidget(widgetInfo);
        } else {
            widgetInfo = storedInfo;
        }

        widgetInfo.locationId = locationId;
        widgetInfo.setShowControls(showControls);
        YoModel.options.invalidate();
        // The config is marked changed and flushed before any controller re-reads its location.
        config.markChanged();
        config.flushChanges();
        WidgetController wc;
        // Every other non-disposed controller also re-selects its location.
        for (int i = 0; i < this.widgets.size(); i++) {
            int keyAt = widgets.keyAt(i);
            if (keyAt != widgetId) {
                wc = this.widgets.get(keyAt);
                if (!wc.isDisposed()) {
                    wc.selectWidgetLocation();
                }
            }
        }
        wc = widgets.get(widgetId);
        // An existing controller only picks up its new location; nothing new is created.
        if (wc != null) {
            wc.selectWidgetLocation();
            return;
        }
        LocationManager lc = cache.getLocationManager();
        String resolvedId = lc.resolveId(locationId);
        // Without location info no controller is created: the ids are recorded and an exception is
        // logged, but unlike restore no download is queued.
        if (LocationInfoCollection.getOrNull(resolvedId) == null) {
            CrashReporter.setString("locationId", locationId);
            CrashReporter.setString("resolvedId", resolvedId);
            CrashReporter.logException(new IllegalStateException("locationInfo missing"));
            return;
        }

        wc = createController(AppHolder.get().getContext(), providerId, widgetInfo);
        // The controller is registered, with the receiver and update signal included, before start
        // is called on it.
        addWidget(widgetId, wc);
        wc.start();
    }

    /**
     * Writes the widget config's pending changes.
     */
    public void flush() {
        AppHost.getInstance().getModel().getWidgetConfig().flushChanges();
    }

    /**
     * Asks every non-disposed controller to re-select its widget location.
     */
    public void updateWidgets() {
        WidgetController controller;
        int n = widgets.size();
        for (int i = 0; i < n; ++i) {
            int widgetId = widgets.keyAt(i);
            controller = widgets.get(widgetId);
            if (!controller.isDisposed()) {
                controller.selectWidgetLocation();
            }
        }
    }

    public void start() {
        // If restore throws, started stays false.
        restoreWidgets();
        started = true;
    }

    /**
     * Starts every registered controller that has not started yet and leaves started ones
     * untouched.
     */
    public void resumeWidgets() {
        int n = widgets.size();
        for (int i = 0; i < n; i++) {
            int widgetId = widgets.keyAt(i);
            WidgetController wc = widgets.get(widgetId);
            if (!wc.isStarted()) {
                wc.start();
            }
        }
    }

    /**
     * Drops the controller for this id; an unknown id leaves the registry unchanged.
     */
    public void removeWidget(int widgetId) {
        widgets.remove(widgetId);
        notifyChanged();
        registerRefreshReceiver();
    }

    /**
     * Creates and registers, but does not start, a controller for a new widget. Returns null when
     * the provider id is -1, when a controller already exists, or when the location info is
     * missing.
     */
    public WidgetController widgetCreated2(Context context, int providerId, int widgetId) {
        if (Logger.debug) {
            Logger.log("widgetCreated(), widgetId=" + widgetId);
        }
        if (providerId == -1) {
            Logger.warn("WidgetHost.widgetCreated(), providerId is -1, skipped");
            return null;
        } else if (widgets.get(widgetId) != null) {
            Logger.warn("WidgetHost.widgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        } else {
            LocationCache cache = AppHost.getInstance().getModel();
            WidgetConfig config = cache.getWidgetConfig();
            WidgetInfo info = config.getWidgetInfo(widgetId);

            // A widget with no stored info is added to the config with the "#home" location.
            if (info == null) {
                info = new WidgetInfo(widgetId, providerId, "#home");
                config.addWidget(info);
            }

            LocationManager locationManager = cache.getLocationManager();
            String resolvedId = locationManager.resolveId(info.locationId);
            // Missing location info queues a download and returns null; a later restore can create
            // the controller once the info is present.
            if (LocationInfoCollection.getOrNull(resolvedId) == null) {
                CrashReporter.setString("resolvedId", resolvedId);
                CrashReporter.logException(new IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"));
                DownloadLocationInfoWorker.enqueue(resolvedId, "WidgetHost");
                return null;
            }
            WidgetController wc = createController(context, providerId, info);
            addWidget(widgetId, wc);

            return wc;
        }
    }

    /**
     * Returns null for an id with no registered controller.
     */
    public WidgetController getWidget(int widgetId) {
        return widgets.get(widgetId);
    }

    public boolean isStarted() {
        return this.started;
    }

    public void notifyChanged() {
    }
}
