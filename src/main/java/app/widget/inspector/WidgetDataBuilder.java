/*
 * Turns a moment model, a location and widget settings into a SmallInspectorWidgetData cell, and
 * handles the widget's click intents. The public widgetInfo must be set before buildWidgetData,
 * since every fill step reads it. buildWidgetData sets the theme flag, then the panel color and
 * alpha, then the background and text color, and last the weather texts and click intent.
 * handleIntent either switches a paused app's weather data source to the clicked location or opens
 * the app for this builder's location.
 */
package app.widget.inspector;

import app.core.AppHost;
import i18n.Strings;
import core.AppHolder;
import app.util3.Utils;
import app.weather.WeatherDataSource;
import app.widget.forecast.WidgetSettings;
import app.widget.forecast.WidgetCell;
import app.widget.forecast.LayoutConfig;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import rs.lib.mp.time.Moment;

import units.UnitSystems;
import units.Units;

import widget.icon.WidgetIconHelper;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;
import widget.WidgetConfig;
import widget.WidgetController;

public class WidgetDataBuilder {
    private final Location location;
    public WidgetSettings widgetInfo;
    public LayoutConfig styleInfo;
    private final MomentModel momentModel;
    private boolean enabled;
    /**
     * Taken from the app holder when the builder is created, and used for the click intent and for
     * opening the activity.
     */
    private Context context = AppHolder.getInstance().getContext();

    public WidgetDataBuilder(MomentModel momentModel, Location location) {
        this.location = location;
        this.momentModel = momentModel;
    }

    private int pickIconForDayTime(MomentWeather weather, boolean isNight) {
        return new WeatherIconPicker().pickForDayTime(weather, isNight);
    }

    private void fillIconDetails(SmallInspectorWidgetData data) {
        data.color = this.widgetInfo.panelColor;
        data.alpha = this.widgetInfo.alpha;
    }

    private void fillWeatherDetails(SmallInspectorWidgetData data) {
        MomentWeather weather = this.momentModel.weather;
        // The icon is shown only when weather is present and not expired.
        data.showWeatherIcon = weather.have && !weather.isExpired() ? true : false;
        data.weatherIconName = this.widgetInfo.locationName;
        boolean night = this.momentModel.isNight();
        data.weatherIconColor = WidgetIconHelper.instance.getIconRes() + this.pickIconForDayTime(weather, night);
        String wind;
        // Wind and feels-like texts are set only for fresh weather; otherwise they stay null and
        // the cell keeps the layout's text.
        if (weather.have && !weather.isExpired()) {
            wind = this.formatWind(weather);
            if (wind != null) {
                data.windText = Strings.getString("Wind") + " " + wind;
            }
        }

        if (weather.have && !weather.isExpired()) {
            String feelsLike = WeatherUtil.formatFeelsLike(weather);
            if (feelsLike != null) {
                data.feelsLikeText = feelsLike;
            }
        }

        // The temperature is always formatted, even when weather is missing or expired.
        data.temperatureText = WeatherUtil.formatTemperature(weather, false, true);
        // The intent is always built, but it is attached only when the builder is enabled.
        PendingIntent intent = WidgetController.createAppWidgetUpdateIntent(this.context, this.widgetInfo.phase, this.location.getId(), 7);
        if (this.isEnabled()) {
            data.clickIntent = intent;
        }

    }

    private void fillBackgroundDetails(SmallInspectorWidgetData data) {
        // showLabels chooses the top-rounded background; otherwise the square one is used.
        data.backgroundResource = this.widgetInfo.showLabels ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        data.textColor = this.widgetInfo.textColor;
    }

    /**
     * Returns null when the speed is NaN. The sign of both speed and gust is dropped. A gust
     * differing from the speed by more than 0.01 adds a range; for example, speed 5 and gust 8
     * give "5-8 <unit> (<direction>)". A variable direction replaces the bracketed direction, and
     * a NaN direction omits it.
     */
    protected String formatWind(MomentWeather weather) {
        Wind wind = weather.wind;
        float speedValue = wind.speed.getValue();
        if (Float.isNaN(speedValue)) {
            return null;
        }
        String speedText = UnitSystems.format("wind_speed", Math.abs(speedValue), false);
        float gust = wind.gustsSpeed.getValue();
        if (!Float.isNaN(gust) && Math.abs(Math.abs(speedValue) - Math.abs(gust)) > 0.01) {
            speedText = speedText + "-" + UnitSystems.format("wind_speed", Math.abs(gust), false);
        }

        speedText = speedText + " " + Units.getPostfix(UnitSystems.getCurrent().getUnit("wind_speed"));
        WindDirection dir = wind.direction;
        if (dir.variable) {
            speedText = speedText + " " + Strings.getString("Variable");
        } else {
            float directionValue = dir.getValue();
            if (!Float.isNaN(directionValue)) {
                speedText = speedText + " (" + WeatherUtil.formatWindDirection(directionValue, true, false) + ")";
            }
        }

        return speedText;
    }


    public WidgetCell buildWidgetData() {
        SmallInspectorWidgetData data = new SmallInspectorWidgetData();
        data.isDeviceTheme = this.widgetInfo.theme == WidgetConfig.ThemeMode.THEME_DEVICE;
        this.fillIconDetails(data);
        this.fillBackgroundDetails(data);
        this.fillWeatherDetails(data);
        return data;
    }

    /**
     * Returns early when there is no model or no locationId. When updateLocation switched the data
     * source it stops there; otherwise it opens the activity for this builder's own location id.
     */
    public void handleIntent(Intent intent) {
        if (this.momentModel == null) {
            return;
        }

        String locationId = intent.getExtras().getString("locationId");
        if (locationId == null) {
            return;
        }

        if (this.updateLocation(locationId)) {
            return;
        }

        WidgetController.openActivity(this.context, this.location.getId(), null, null);
    }

    /**
     * Returns false whenever the app is not paused. It also returns false when the data source
     * already has this moment and its id or resolved id equals locationId. Otherwise it moves the
     * source to locationId with this model's moment and returns true.
     */
    protected boolean updateLocation(String locationId) {
        if (!AppHost.getInstance().isPaused()) {
            return false;
        }
        WeatherDataSource weatherDataSource = AppHost.getInstance().getWeatherDataSource();
        Moment moment = this.momentModel.moment;
        LocationManager manager = AppHost.getInstance().getModel().getLocationManager();
        String id = weatherDataSource.getLocationId();
        String resolvedId = manager.resolveId(id);
        if (weatherDataSource.getMoment().equals(moment) && (Utils.equalsNullSafe(id, locationId) || Utils.equalsNullSafe(resolvedId, locationId))) {
            return false;
        }

        weatherDataSource.setLocation(locationId, moment);
        return true;
    }


    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
