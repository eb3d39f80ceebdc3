/*
 * Passes 3 to the base configuration activity and starts with the forecast shown, other flags left
 * at defaults.
 */
package yo.widget.forecast;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetSettings;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ForecastWidgetConfigurationActivity() {
        super(3);
        WidgetSettings settings = new WidgetSettings();
        settings.showForecast = true;
        setSettings(settings);
    }
}
