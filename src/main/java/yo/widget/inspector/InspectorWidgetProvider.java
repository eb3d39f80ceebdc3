/*
 * Passes 4 to the base provider, like its configuration activity.
 */
package yo.widget.inspector;

import widgetbase.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider()
    {
        super(4);
    }
}
