/*
 * Hosts a preview-only widget configurator with a WidgetPresenter. onHostCreate inflates the
 * configuration layout into config_section and sets up the configurator with a fixed widget type
 * and id. It turns on new-widget mode where pinning is supported, and shows the clock only when
 * some cached widget's provider id is not 3. When the configurator finishes it refreshes the
 * presenter. Color-picker and permission results are forwarded while the configurator exists, and
 * onStop saves pending settings and then flushes the cache manager.
 */
package yo.host.ui.options;

import app.core.AppHost;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.activity.HostActivity;
import i18n.Strings;
import app.widget.WidgetSettings;
import app.widgets.WidgetPresenter;

import yo.app.R;
import widget.WidgetConfigurator;
import widget.WidgetController;

import colorpicker.ColorPickerListener;
import collections.CollectionUtils;

public class WidgetSettingsActivity extends HostActivity implements ColorPickerListener {

    private WidgetConfigurator widgetController;
    private WidgetPresenter widgetPresenter;

    public WidgetSettingsActivity() {
        super(AppHost.getInstance().taskRunner);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        setTitle(Strings.localize("Widgets"));
        setContentView(R.layout.widget_settings_layout);

        ViewGroup containerView = findViewById(R.id.config_section);
        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.widget_configuration_layout, containerView, true);

        widgetController = new WidgetConfigurator(this);
        widgetController.setPreviewOnly(true);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            widgetController.setNewWidget(true);
        }

        widgetController.setWidgetType(6);
        widgetController.setWidgetId(-100);
        // widgetPresenter is read when the runnable runs, not when it is created; the field is
        // assigned at the end of onHostCreate.
        widgetController.finishAction = new Runnable() {
            @Override
            public void run() {
                widgetPresenter.refresh();
            }
        };

        WidgetSettings settings = new WidgetSettings();
        // find yields null when no widget matches, so haveWidgets is true only if at least one
        // cached widget has a provider id other than 3.
        boolean haveWidgets = CollectionUtils.find(AppHost.getInstance().getCacheManager().getWidgets(), new CollectionUtils.Predicate<WidgetController>() {
            @Override
            protected boolean test(WidgetController widgetController) {
                return widgetController.getWidgetData().getInfo().providerId != 3;
            }
        }) != null;
        settings.showClock = haveWidgets;
        widgetController.setFeatureFlags(settings);

        widgetController.initViews();

        widgetPresenter = new WidgetPresenter(this);
    }

    @Override
    protected void onPreDestroy() {
        widgetPresenter.dispose();
        // The configurator is nulled after destroy, so later color-picker, permission and stop
        // callbacks skip it.
        if (widgetController != null) {
            widgetController.onDestroy();
            widgetController = null;
        }
        super.onPreDestroy();
    }

    @Override
    public void onColorPicked(int key, int color) {
        if (widgetController != null) {
            widgetController.onColorPicked(key, color);
        }
    }

    @Override
    public void onColorChanged(int key) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (widgetController != null) {
            widgetController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // Pending settings are saved first, then the cache manager is flushed.
        if (widgetController != null) {
            widgetController.savePendingSettings();
        }
        AppHost.getInstance().getCacheManager().flush();
        super.onStop();
    }
}
