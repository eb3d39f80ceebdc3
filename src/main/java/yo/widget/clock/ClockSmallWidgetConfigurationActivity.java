/*
 * Passes 6 to the base configuration activity and starts with settings that show both the forecast
 * and the clock.
 */
package yo.widget.clock;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetSettings;

public final class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ClockSmallWidgetConfigurationActivity() {
        super(6);
        WidgetSettings settings = new WidgetSettings();
        settings.showForecast = true;
        settings.showClock = true;
        setSettings(settings);
    }
}
