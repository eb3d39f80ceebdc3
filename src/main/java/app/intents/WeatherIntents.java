/*
 * Two static factories each return an Intent that carries only an action string, one per settings
 * screen. When a PropertyBag is passed, its values map is converted by MapBundleKt.toBundle and
 * attached as extras; a null bag leaves the intent without extras.
 */
package app.intents;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.PropertyBag;

import app.util4.MapBundleKt;

/**
 * Builds the intents that open the current weather and weather forecast settings screens.
 */
public final class WeatherIntents {

    public static final WeatherIntents INSTANCE = new WeatherIntents();

    private WeatherIntents() {
    }

    @NonNull
    public static Intent currentWeatherIntent(@Nullable PropertyBag props) {
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS");
        if (props != null) {
            Bundle bundle = MapBundleKt.toBundle(props.getValues());
            intent.putExtras(bundle);
        }
        return intent;
    }

    @NonNull
    public static Intent forecastWeatherIntent(@Nullable PropertyBag props) {
        // Same steps as the current-weather factory; only the action string differs.
        Intent intent = new Intent("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS");
        if (props != null) {
            Bundle bundle = MapBundleKt.toBundle(props.getValues());
            intent.putExtras(bundle);
        }
        return intent;
    }
}
