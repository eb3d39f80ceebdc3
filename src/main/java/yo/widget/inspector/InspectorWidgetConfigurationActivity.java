/*
 * Passes 4 to the base configuration activity and starts with settings that show both the forecast
 * and the clock.
 */
package yo.widget.inspector;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetSettings;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        super(4);
        WidgetSettings settings = new WidgetSettings();
        settings.showForecast = true;
        settings.showClock = true;
        setSettings(settings);
    }
}
