/*
 * Passes 1 to the base provider, like its configuration activity.
 */
package yo.widget.small;

import widgetbase.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider()
    {
        super(1);
    }
}
