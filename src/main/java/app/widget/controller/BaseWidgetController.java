/*
 * Shared base for weather widget controllers that fill a layout with a location's name,
 * temperature, weather icon and background. The constructor builds two listeners and calls
 * onInitSettings; onStart renders once, then subscribes them to the widget's weather info and the
 * host's weather data source, and onDispose unsubscribes the same instances. Weather, settings and
 * widget option changes all lead to updateViews, while updateWidget pushes whatever the subclass's
 * createRemoteViews returns to AppWidgetManager. Subclasses supply view ids and layouts and call
 * buildRemoteViews for each size they render.
 */
package app.widget.controller;

import app.core.AppHost;
import widget.WidgetInfo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.widget5.RemoteViewLayouts;

import log.Logger;

import textsize.TextSizeCalculator;

import app.widget.style.WidgetStyleHelper;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import widget.WidgetConfig;
import widget.WidgetController;

import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

public abstract class BaseWidgetController extends WidgetController {

    /**
     * Kept as fields so onDispose can remove the exact listener instances that onStart added; a
     * fresh lambda would not match them.
     */
    private EventListener<Event> settingsListener;
    private EventListener<DeltaEvent> weatherListener;

    public BaseWidgetController(Context context, WidgetInfo widgetInfo, String tag) {
        super(context, widgetInfo, tag);
        this.weatherListener = event -> onWeatherChanged(event);
        this.settingsListener = event -> onSettingsChanged(event);
        // Runs inside the base constructor, so a subclass override executes before the subclass's
        // own fields are assigned.
        onInitSettings(getWidgetOptions());
    }

    protected void onInitSettings(Bundle widgetData) {
    }

    @Override
    public void onAppWidgetOptionsChanged(Bundle bundle) {
        super.onAppWidgetOptionsChanged(bundle);
        updateViews();
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Forwards the intent only when widget data exists, the controller is active and the
        // extras carry a locationId; otherwise it is dropped silently.
        if (this.widgetData == null) {
            return;
        }
        if (!isActive()) {
            return;
        }
        if (intent.getExtras().getString("locationId") == null) {
            return;
        }
        sendWidgetIntent();
    }

    /**
     * Resource ids of the four views that buildRemoteViews fills; each subclass maps them to its
     * own layout through createViewIds.
     */
    protected class ViewIds {
        public int temperatureId;
        public int nameId;
        public int iconId;
        public int backgroundId;
    }

    protected RemoteViews buildRemoteViews(int widthDp, int layoutId) {
        String resolvedId = this.widgetData.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.get(resolvedId);
        // Returns null when the location is not in LocationInfoCollection; updateWidget and the
        // subclasses treat null as skipping this update.
        if (info == null) {
            Logger.warn(getLogTag(), "info is null, locationId=" + resolvedId + ", skipped");
            return null;
        }
        MomentWeather weather = this.widgetData.getWeatherInfo().weather;
        if (Logger.debugEnabled) {
            Logger.debug(getLogTag(), "location name=" + info.formatTitleWithSubtitle());
        }
        RemoteViews views = new RemoteViews(this.context.getPackageName(), layoutId);
        ViewIds ids = createViewIds();
        WidgetConfig theme = getTheme();
        // The device theme keeps the layout's own background, so the custom background is applied
        // for other themes only.
        if (theme.theme != WidgetConfig.ThemeMode.THEME_DEVICE) {
            WidgetStyleHelper.setBackground(views, ids.backgroundId, getTheme(), this.widgetData.getSettings());
        }
        views.setTextViewText(ids.nameId, info.formatTitle());
        applyTextColor(views, ids.nameId);
        String formatTemperature = WeatherUtil.formatTemperature(weather, false, false);
        views.setTextViewText(ids.temperatureId, formatTemperature);
        // Only when the unit type is 1 is the temperature text size computed from widthDp;
        // otherwise the layout's text size stays.
        if (getAppWidget().getUnits().unitType == 1) {
            TextSizeCalculator calculator = new TextSizeCalculator();
            calculator.text = formatTemperature;
            calculator.widthDp = widthDp;
            calculator.calculate();
            RemoteViewLayouts.setTextSizeDip(views, ids.temperatureId, (int) calculator.getTextSize());
        }
        applyTextColor(views, ids.temperatureId);
        WidgetStyleHelper.setWeatherIcon(views, ids.iconId, theme.resolveIconSet(this.context), this.widgetData.getWeatherInfo());
        PendingIntent intent = createUpdateIntent();
        // Tapping the background view fires the intent from createUpdateIntent.
        views.setOnClickPendingIntent(ids.backgroundId, intent);
        return views;
    }

    protected boolean useBoldTheme() {
        WidgetConfig theme = getTheme();
        // Device theme counts as bold, so layout pickers must test for device theme inside their
        // bold branch.
        return theme.boldFont || theme.theme == WidgetConfig.ThemeMode.THEME_DEVICE;
    }

    protected abstract ViewIds createViewIds();

    @Override
    protected void onDispose() {
        this.widgetData.getWeatherInfo().onChange.remove(this.weatherListener);
        AppHost.getInstance().getWeatherDataSource().listeners.remove(this.settingsListener);
    }

    @Override
    protected void onStart() {
        // Renders before subscribing, so the first draw does not wait for a change event.
        updateViews();
        this.widgetData.getWeatherInfo().onChange.add(this.weatherListener);
        AppHost.getInstance().getWeatherDataSource().listeners.add(this.settingsListener);
    }

    @Override
    protected void updateWidget() {
        // Skips the update while the host has no weather data source, and when createRemoteViews
        // returns null.
        if (AppHost.getInstance().getWeatherDataSource() == null) {
            return;
        }
        RemoteViews views = createRemoteViews();
        if (views == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), views);
    }

    private void onWeatherChanged(Event event) {
        updateViews();
    }

    private void onSettingsChanged(Event event) {
        updateViews();
    }

}
