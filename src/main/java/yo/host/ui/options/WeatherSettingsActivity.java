/*
 * Presents weather settings as a view over WeatherSettingsViewModel. Listeners on the model's
 * events bind provider rows from PropertyState, bind switches and the report button from
 * ToggleState, and open sub-screens from ResultSnapshot. User actions flow back: row clicks call
 * selectProperty, pressed switch changes call setToggle, and dialog answers call the confirm or
 * suggest methods. Sub-screen results reach handleResult; a result that arrives before
 * onHostCreate has its request code stored in pendingRequestCode and replayed once the model has
 * started. Every listener added in onHostCreate is removed in onPreDestroy before the model is
 * stopped.
 */
package yo.host.ui.options;

import app.core.AppHost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import app.activity.HostActivity;
import app.display.StationTextKt;
import app.intents.WeatherIntents;
import app.providers.LocationLabelBuilder;
import app.state3.AlertInfo;
import app.state3.ResultSnapshot;
import app.state3.ToggleState;
import app.util.UnitValue;

import weather.settings.PropertyState;
import weather.settings.WeatherSettingsViewModel;

import ui.ViewUtils;
import log.Logger;
import i18n.Strings;
import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.view.PropertyView;
import yo.lib.view.YoSwitch;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class WeatherSettingsActivity extends HostActivity {
    private WeatherSettingsViewModel viewModel;
    /**
     * -1 means no result is waiting to be replayed.
     */
    private int pendingRequestCode = -1;
    /**
     * Set at the start of onHostCreate; until then viewModel is not assigned, so results must be
     * deferred.
     */
    private boolean created = false;

    public WeatherSettingsActivity() {
        super(AppHost.getInstance().taskRunner);
    }

    @Override
    protected void onHostCreate(Bundle bundle) {
        this.created = true;
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.localize("Weather"));

        this.viewModel = ViewModelProviders.of(this).get(WeatherSettingsViewModel.class);
        this.viewModel.currentProviderEvent.addListener(propertyListener);
        this.viewModel.forecastProviderEvent.addListener(propertyListener);
        this.viewModel.navigationEvent.addListener(navigationListener);
        this.viewModel.reportButtonEvent.addListener(reportButtonListener);
        this.viewModel.waterTemperatureEvent.addListener(switchListener);
        this.viewModel.uvIndexEvent.addListener(switchListener);
        this.viewModel.rainChanceEvent.addListener(switchListener);
        this.viewModel.locationProviderEvent.addListener(propertyListener);

        // Both handlers return null right away. The user's answer reaches the model later through
        // confirmYes/confirmNo or suggestYes/suggestNo.
        this.viewModel.locationConfirmHandler = this::onLocationConfirmRequested;
        this.viewModel.confirmHandler = this::onConfirmRequested;
        this.viewModel.start();
        // Replayed only after start, so the model handles the deferred result in its started
        // state.
        int pendingRequestCode = this.pendingRequestCode;
        if (pendingRequestCode != -1) {
            this.restoreRequestCode(pendingRequestCode);
        }
    }

    @Override
    protected void onPreDestroy() {
        this.viewModel.currentProviderEvent.removeListener(propertyListener);
        this.viewModel.forecastProviderEvent.removeListener(propertyListener);
        this.viewModel.locationProviderEvent.removeListener(propertyListener);
        this.viewModel.waterTemperatureEvent.removeListener(switchListener);
        this.viewModel.uvIndexEvent.removeListener(switchListener);
        this.viewModel.rainChanceEvent.removeListener(switchListener);
        this.viewModel.navigationEvent.removeListener(navigationListener);
        this.viewModel.reportButtonEvent.removeListener(reportButtonListener);
        this.viewModel.stop();
        super.onPreDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the host is async-ready are dropped, not deferred.
        if (!this.isAsyncReady()) {
            return;
        }
        if (!this.created) {
            this.pendingRequestCode = requestCode;
            return;
        }
        this.restoreRequestCode(requestCode);
    }

    private void restoreRequestCode(int requestCode) {
        this.viewModel.handleResult(requestCode);
    }

    private void onBackClicked(View v) {
        this.onBackPressed();
    }

    /**
     * The listeners are kept as final fields so onPreDestroy can remove the very instances it
     * added; a new lambda there would not match them.
     */
    private final EventListener<PropertyState> propertyListener = e -> this.updateProperty(e);

    private final EventListener<ToggleState> switchListener = e -> this.bindSwitch(e);
    private final EventListener<ResultSnapshot> navigationListener = e -> this.onNavigate(e);
    private final EventListener<ToggleState> reportButtonListener = e -> this.bindReportButton(e);


    private UnitValue onLocationConfirmRequested(AlertInfo alert) {
        showSuggestDialog(alert.message);
        return null;
    }

    private UnitValue onConfirmRequested(AlertInfo alert) {
        showConfirmDialog(alert.message);
        return null;
    }

    /**
     * Yes maps to confirmYes; both No and cancelling map to confirmNo.
     */
    private void showConfirmDialog(String s) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(s);
        dialogBuilder.setPositiveButton(Strings.localize("Yes"), (dialog, which) -> onConfirmYes(dialog, which));
        dialogBuilder.setNegativeButton(Strings.localize("No"), (dialog, which) -> onConfirmNo(dialog, which));
        dialogBuilder.setOnCancelListener(dialog -> onConfirmCancel(dialog));
        dialogBuilder.create().show();
    }

    private void onConfirmYes(DialogInterface dialog, int button) {
        this.viewModel.confirmYes();
    }

    private void onConfirmNo(DialogInterface dialog, int button) {
        this.viewModel.confirmNo();
    }

    private void onConfirmCancel(DialogInterface dialog) {
        this.viewModel.confirmNo();
    }


    /**
     * Same pattern as the confirm dialog, with cancel treated as No. Here the cancel listener is
     * attached to the built dialog rather than the builder.
     */
    private void showSuggestDialog(String s) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(s);
        dialogBuilder.setPositiveButton(Strings.localize("Yes"), (dialog, which) -> onSuggestYes(dialog, which));
        dialogBuilder.setNegativeButton(Strings.localize("No"), (dialog, which) -> onSuggestNo(dialog, which));
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnCancelListener(dialog1 -> onSuggestCancel(dialog1));
        dialog.show();
    }

    private void onSuggestYes(DialogInterface dialog, int button) {
        this.viewModel.suggestYes();
    }

    private void onSuggestNo(DialogInterface dialog, int button) {
        this.viewModel.suggestNo();
    }

    private void onSuggestCancel(DialogInterface dialog) {
        this.viewModel.suggestNo();
    }

    /**
     * Finds the row by property id through getPropertyViewId. Each update replaces the row's
     * title, summary, visibility and click listener.
     */
    private void updateProperty(PropertyState property) {
        Logger.info("WeatherSettingsActivity", "updateProperty: %d", property.id);
        PropertyView view = findViewById(getPropertyViewId(property.id));
        view.setTitle(property.title);
        view.setSummary(getPropertySummary(property));
        view.getSummary().setMaxLines(3);
        ViewUtils.setVisible(view, property.visible);
        view.setOnClickListener(v -> {
            onPropertyClicked(property, v);
        });
    }

    /**
     * The result code picks the screen: 1 opens current-weather settings, 2 the forecast intent,
     * and 3 location weather settings. The same code is used as the request code, so handleResult
     * later receives it unchanged.
     */
    private void onNavigate(ResultSnapshot result) {
        Intent intent = null;
        switch (result.code) {
            case 1:
                intent = new Intent(this, CurrentWeatherSettingsActivity.class);
                break;
            case 2:
                intent = WeatherIntents.forecastWeatherIntent(null);
                break;
            case 3:
                intent = new Intent(this, LocationWeatherSettingsActivity.class);
                break;
        }
        this.startActivityForResult(intent, result.code);
    }

    /**
     * Returns result code 1 to the caller, used when the report button is tapped.
     */
    private void finishWithResult() {
        setResult(1);
        finish();
    }

    /**
     * For the location row (id 5), the summary is built from the model's location info. For the
     * current provider row (id 0), it is the formatted station label when station info exists.
     * Otherwise, and for every other row, it is the property's own summary.
     */
    private CharSequence getPropertySummary(PropertyState property) {
        LocationInfo locationInfo = this.viewModel.getLocationInfo();
        switch (property.id) {
            case 5:
                return new LocationLabelBuilder(locationInfo).buildLabel();
            case 0:
                if (this.viewModel.getLocationInfo().getStationInfo() == null) return property.summary;
                return StationTextKt.formatStationLabel(this.viewModel.getLocationInfo().getStationInfo());
            default:
                break;
        }
        return property.summary;
    }

    private void onPropertyClicked(PropertyState property, View view) {
        this.viewModel.selectProperty(property.id);
    }

    /**
     * The view is looked up by content.priority through getPropertyViewId, so priority must be 2–4
     * for the switches. The change listener is cleared before setChecked so the programmatic
     * update does not reach onSwitchToggled.
     */
    private void bindSwitch(ToggleState content) {
        YoSwitch ys = findViewById(this.getPropertyViewId(content.priority));
        ys.setOnCheckedChangeListener(null);
        ys.setText(content.label);
        ys.setEnabled(content.enabled);
        ys.setOnCheckedChangeListener(null);
        // The state's visible flag is the switch value (as in ToggleState.of).
        ys.setChecked(content.visible);
        ys.setOnCheckedChangeListener((buttonView, isChecked) -> {
            this.onSwitchToggled(content, buttonView, isChecked);
        });
    }

    private void onSwitchToggled(ToggleState content, CompoundButton buttonView, boolean isChecked) {
        // isPressed screens out changes not made by a touch, such as setChecked during binding.
        if (!buttonView.isPressed()) return;
        this.viewModel.setToggle(isChecked, content);
    }

    private void bindReportButton(ToggleState content) {
        Button button = findViewById(yo.app.R.id.report_weather_button);
        button.setText(content.label);
        button.setEnabled(content.enabled);
        ViewUtils.setVisible(button, content.visible);
        button.setOnClickListener(this::onReportClicked);
    }

    private void onReportClicked(View view) {
        this.finishWithResult();
    }

    /**
     * Maps model ids 0–5 to their views; any other id throws.
     */
    private int getPropertyViewId(int id) {
        switch (id) {
            case 0:
                return yo.app.R.id.current_provider_property;
            case 1:
                return yo.app.R.id.forecast_provider_property;
            case 2:
                return yo.app.R.id.show_water_temperature;
            case 3:
                return yo.app.R.id.show_uv_index;
            case 4:
                return yo.app.R.id.show_rain_chance;
            case 5:
                return yo.app.R.id.location_provider_property;
        }
        throw new IllegalArgumentException("Unknown id " + id);
    }
}
