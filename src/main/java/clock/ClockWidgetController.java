/*
 * Owns one ClockBigViewController, which builds the widget's RemoteViews; the constructor wires
 * the configuration and refresh pending intents into it and attaches this controller. onStart
 * subscribes to the moment model's changes and starts the view controller, and onDispose undoes
 * both. createRemoteViews refreshes the theme, dark mode and width before each build, and
 * updateWidget pushes the result under the widget's id.
 */
package clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RemoteViews;

import app.util4.ContextKt;
import app.util4.DisplayUtils;
import app.widget.WidgetOptions;
import app.widget.clock.ClockBigViewController;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import widget.WidgetController;
import widget.WidgetInfo;
import yo.widget.clock.ClockWidgetConfigurationActivity;

/**
 * Drives a clock widget (kinds 5 and 6): the clock view controller builds its views, redrawn
 * when the moment or its weather changes.
 */
public class ClockWidgetController extends WidgetController {
    private final ClockBigViewController viewController;
    /**
     * Held in a field so onDispose can remove the same listener instance that onStart added.
     */
    private final EventListener<DeltaEvent> momentListener = event -> updateViews();

    public ClockWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ClockWidgetController");
        viewController = new ClockBigViewController(widgetData);
        viewController.widgetInfos = getTheme();
        // Passed as suppliers, so each pending intent is made only when the view controller calls
        // for it.
        viewController.setConfigurationClick(() -> getActivityIntent());
        viewController.setRefreshClick(() -> createRefreshPendingIntent());
        viewController.attach(this);
    }

    private android.app.PendingIntent getActivityIntent() {
        Intent intent = createIntent(ClockWidgetConfigurationActivity.class);
        // FLAG_UPDATE_CURRENT makes a matching existing pending intent take this intent's extras.
        return app.util4.PendingIntentKt.getActivityPendingIntent(context, nextRequestCode(), intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public RemoteViews createRemoteViews() {
        // When no options are stored, they are built from getWidgetOptions().
        WidgetOptions options = getOptions() != null ? getOptions() : new WidgetOptions(getWidgetOptions());
        // The pixel width comes from the dp width for the current orientation; for example, a
        // portrait width of 200 dp becomes 400 px at density 2.
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = DisplayUtils.dpToPx(context, portrait ? options.portraitWidth : options.landscapeWidth);
        // Theme and dark mode are read again on every build, so a changed theme or night mode
        // shows on the next update.
        viewController.widgetInfos = getTheme();
        viewController.setDarkMode(ContextKt.isDarkTheme(context));
        viewController.setAvailableWidth(width);
        viewController.setWidgetWidth(width);
        return viewController.buildViews();
    }

    @Override
    protected void updateWidget() {
        // Builds fresh views each time; updateAppWidget replaces the widget's whole layout with
        // them.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), createRemoteViews());
    }

    @Override
    protected void onStart() {
        widgetData.getMomentModel().onChange.add(momentListener);
        viewController.start();
        // Draws once right away instead of waiting for the first moment change.
        updateViews();
    }

    @Override
    protected void onDispose() {
        // The listener is removed before the view controller is disposed, so no moment change
        // reaches a disposed controller.
        widgetData.getMomentModel().onChange.remove(momentListener);
        viewController.dispose();
    }

    @Override
    public void handleIntent(Intent intent) {
        viewController.handleIntent(intent);
    }
}
