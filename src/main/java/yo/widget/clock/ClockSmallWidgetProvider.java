/*
 * Passes 6 to the base provider, like its configuration activity.
 */
package yo.widget.clock;

import widgetbase.WidgetProvider;

public final class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider() {
        super(6);
    }
}
