/*
 * Passes 5 to the base configuration activity and starts with the forecast and the clock both
 * shown.
 */
package yo.widget.clock;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetSettings;

public final class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockWidgetConfigurationActivity() {
        super(5);
        WidgetSettings settings = new WidgetSettings();
        settings.showForecast = true;
        settings.showClock = true;
        setSettings(settings);
    }
}
