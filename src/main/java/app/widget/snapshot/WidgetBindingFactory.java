/*
 * Factory whose create returns a fresh WidgetBinding on each call.
 */
package app.widget.snapshot;

import factory.BaseFactory;

import widgetmodel.WidgetBinding;

public class WidgetBindingFactory extends BaseFactory {
    @Override
    public WidgetBinding create() {
        return new WidgetBinding();
    }
}
