/*
 * Passes 2 to the base configuration activity and starts with the clock shown, other flags left at
 * defaults.
 */
package yo.widget.small;

import app.widget.WidgetConfigurationActivity;
import app.widget.WidgetSettings;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        super(2);
        WidgetSettings settings = new WidgetSettings();
        settings.showClock = true;
        setSettings(settings);
    }
}
