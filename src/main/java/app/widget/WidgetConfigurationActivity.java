/*
 * Hosts the widget configuration screen and hands the real work to a widget configurator it
 * creates during host creation. The launching intent must carry a nonzero widget id; otherwise the
 * activity finishes at once and no configurator is ever made. Permission, activity-result and size
 * callbacks are forwarded to the configurator while it exists. It saves pending settings on stop
 * and is disposed and cleared before destruction, so later null-guarded callbacks do nothing.
 */
package app.widget;

import app.core.AppHost;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import app.activity.HostActivity;
import log.Logger;
import host.HostEventListener;

import yo.app.R;
import widget.WidgetConfigurator;

public class WidgetConfigurationActivity extends HostActivity implements HostEventListener {
    /**
     * Null until onHostCreate gets past its id check, and null again after onPreDestroy; callers
     * check it before use.
     */
    private WidgetConfigurator widgetController;
    private WidgetSettings settings = new WidgetSettings();
    /**
     * Passed to the configurator as its widget type, not as the app widget id read from the
     * intent.
     */
    private final int widgetId;

    public WidgetConfigurationActivity(int widgetId) {
        super(AppHost.getInstance().taskRunner);
        this.widgetId = widgetId;
    }

    private void handleIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the newest one delivered.
        setIntent(intent);
        Logger.log("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    @SuppressLint({"NewApi"})
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        if (Logger.debug) {
            Logger.log("WidgetConfigurationActivity.onCreate()");
        }
        // 0 is the platform's invalid app widget id, so a launch without a real id closes the
        // screen before any layout or configurator is set up.
        int intExtra = getIntent().getIntExtra("appWidgetId", 0);
        if (intExtra == 0) {
            finish();
            return;
        }
        setContentView(R.layout.widget_configuration_layout);
        handleIntent(getIntent());
        WidgetConfigurator widgetConfigurator = new WidgetConfigurator(this);
        this.widgetController = widgetConfigurator;
        // Defaults to true, so an intent without the flag is treated as configuring a new widget.
        boolean booleanExtra = getIntent().getBooleanExtra("extra_new_widget", true);
        widgetConfigurator.setNewWidget(booleanExtra);
        this.widgetController.setWidgetId(intExtra);
        // The configurator receives the settings object held at this moment; a later setSettings
        // only replaces this field.
        this.widgetController.setFeatureFlags(this.settings);
        this.widgetController.setWidgetType(this.widgetId);
        // Views are initialized last, after the id, type, flags and new-widget state are all set.
        this.widgetController.initViews();
    }

    @Override
    protected void onPreDestroy() {
        if (Logger.debug) {
            Logger.log("WidgetConfigurationActivity.onDestroy()");
        }
        WidgetConfigurator widgetConfigurator = this.widgetController;
        if (widgetConfigurator != null) {
            // Nulling the field after disposal makes every later null-guarded callback skip the
            // configurator.
            widgetConfigurator.onDestroy();
            this.widgetController = null;
        }
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onSizeChanged(int width, int height) {
        WidgetConfigurator configurator = this.widgetController;
        if (configurator != null) {
            // Width and height are passed unchanged to the configurator's color-picked handler.
            configurator.onColorPicked(width, height);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("onActivityResult, requestCode=" + requestCode);
        // Until the host reports async readiness the result is dropped: neither the configurator
        // nor the superclass receives it.
        if (!isAsyncReady()) {
            return;
        }
        this.widgetController.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WidgetConfigurator widgetConfigurator = this.widgetController;
        if (widgetConfigurator != null) {
            widgetConfigurator.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        WidgetConfigurator widgetConfigurator = this.widgetController;
        if (widgetConfigurator != null) {
            // Pending settings are saved before the superclass stop runs.
            widgetConfigurator.savePendingSettings();
        }
        super.onStop();
    }

    /**
     * Reaches the configurator only when called before onHostCreate.
     */
    public void setSettings(WidgetSettings settings) {
        this.settings = settings;
    }
}
