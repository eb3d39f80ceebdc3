/*
 * Passes 5 to the base provider, like its configuration activity.
 */
package yo.widget.clock;

import widgetbase.WidgetProvider;

public final class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        super(5);
    }
}
