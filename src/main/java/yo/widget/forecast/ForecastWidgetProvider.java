/*
 * Passes 3 to the base provider, like its configuration activity.
 */
package yo.widget.forecast;

import widgetbase.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider()
    {
        super(3);
    }
}
