/*
 * Passes 2 to the base provider, like its configuration activity.
 */
package yo.widget.small;

import widgetbase.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider()
    {
        super(2);
    }
}
