/*
 * Factory whose create returns a fresh WidgetState on each call.
 */
package app.widget.snapshot;

import factory.BaseFactory;

import widgetmodel.WidgetState;

public class WidgetStateFactory extends BaseFactory {
    @Override
    public WidgetState create() {
        return new WidgetState();
    }
}
