package widgetbase;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppHost;
import app.widget.WidgetHost;
import log.Logger;
import widget.WidgetConfig;
import widget.WidgetController;

/**
 * The home-screen widget provider of one widget kind (1..6, see WidgetHost.createController). It
 * hands the system's widget broadcasts to the widget host: new widgets get a controller, known
 * ones reselect their location and redraw, deleted ones are dropped from the host and the config.
 * Clicks sent back with a target id go to the widget's controller.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
    private final int providerId;

    public WidgetProvider(int providerId) {
        this.providerId = providerId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra("extra_target_id")) {
            WidgetController wc = AppHost.getInstance().getCacheManager().getWidget(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            if (wc != null) wc.handleIntent(intent);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A broadcast may wake the app before its model is loaded; the widgets follow the load.
        AppHost.getInstance().startModelLoad(() -> updateWidgets(context, appWidgetIds));
    }

    private void updateWidgets(Context context, int[] appWidgetIds) {
        WidgetHost host = AppHost.getInstance().getCacheManager();
        for (int widgetId : appWidgetIds) {
            WidgetController wc = host.getWidget(widgetId);
            if (wc == null) {
                wc = host.widgetCreated2(context, providerId, widgetId);
                if (wc != null) wc.start();
            } else {
                wc.selectWidgetLocation();
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetController wc = AppHost.getInstance().getCacheManager().getWidget(appWidgetId);
        if (wc != null) wc.onAppWidgetOptionsChanged(newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppHost.getInstance().startModelLoad(() -> deleteWidgets(appWidgetIds));
    }

    private void deleteWidgets(int[] appWidgetIds) {
        WidgetHost host = AppHost.getInstance().getCacheManager();
        WidgetConfig config = AppHost.getInstance().getModel().getWidgetConfig();
        for (int widgetId : appWidgetIds) {
            Logger.log("WidgetProvider.onDeleted(), widgetId=" + widgetId);
            WidgetController wc = host.getWidget(widgetId);
            if (wc != null && !wc.isDisposed()) wc.dispose();
            host.removeWidget(widgetId);
            config.removeWidget(widgetId);
        }
        config.flushChanges();
    }
}
