/*
 * Adapts a forecast view controller to the home-screen widget host. The view controller is built
 * lazily on the widget data's moment model and kept across redraws, and it is given fresh settings
 * on every fetch. createRemoteViews sizes it for the current orientation and builds the views, and
 * updateWidget hands them to AppWidgetManager. onStart subscribes to moment changes and onDispose
 * unsubscribes. reset drops the cached controller so that the next fetch builds a new one.
 */
package app.widget4;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RemoteViews;

import app.util4.DisplayUtils;
import app.widget.WidgetOptions;
import app.widget.WidgetState;
import app.widget.forecast.WidgetSettings;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import widget.WidgetController;
import widget.WidgetInfo;

/**
 * Drives a forecast widget (kind 3): the forecast view controller builds its rows of days and
 * hours, redrawn when the moment or its weather changes.
 */
public class ForecastWidgetController extends WidgetController {
    private app.widget.forecast.ForecastWidgetController viewController;
    /**
     * Held in a field so that onDispose can remove the same listener instance that onStart added.
     */
    private final EventListener<DeltaEvent> momentListener = event -> updateViews();

    public ForecastWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ForecastWidgetController");
        showForecast = true;
    }

    /**
     * Settings are applied on every call, not only when the controller is created, so a kept
     * controller picks up theme or style changes. The style's phase is set to the widget id before
     * it is converted.
     */
    private app.widget.forecast.ForecastWidgetController getViewController() {
        if (viewController == null) {
            viewController = new app.widget.forecast.ForecastWidgetController(widgetData.getMomentModel());
        }
        WidgetState state = widgetData.getStyle();
        state.phase = getWidgetId();
        viewController.setSettings(WidgetSettings.fromWidget(getTheme(), state));
        return viewController;
    }

    /**
     * Drops the view controller, so the next redraw builds the forecast with the new settings.
     */
    public void reset() {
        viewController = null;
        // After disposal the cached controller is still dropped, but nothing is redrawn.
        if (!isDisposed()) updateViews();
    }

    @Override
    public RemoteViews createRemoteViews() {
        // When no options are cached, they are built from getWidgetOptions(). Only
        // ORIENTATION_PORTRAIT picks the portrait sizes; every other orientation value takes the
        // landscape ones, and the dp values are converted to pixels.
        WidgetOptions options = getOptions() != null ? getOptions() : new WidgetOptions(getWidgetOptions());
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = DisplayUtils.dpToPx(context, portrait ? options.portraitWidth : options.landscapeWidth);
        int height = DisplayUtils.dpToPx(context, portrait ? options.portraitHeight : options.landscapeHeight);
        app.widget.forecast.ForecastWidgetController vc = getViewController();
        vc.setSize(width, height);
        return vc.buildRemoteViews();
    }

    @Override
    protected void updateWidget() {
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), createRemoteViews());
    }

    @Override
    protected void onStart() {
        widgetData.getMomentModel().onChange.add(momentListener);
        updateViews();
    }

    @Override
    protected void onDispose() {
        widgetData.getMomentModel().onChange.remove(momentListener);
    }

    @Override
    public void handleIntent(Intent intent) {
        // The controller acts on the intent before the redraw, so the widget shows the state that
        // the intent changed.
        getViewController().onReceive(intent);
        updateViews();
    }
}
