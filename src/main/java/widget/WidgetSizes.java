package widget;

import android.os.Bundle;

import app.widget.WidgetOptions;

/**
 * The size options of one widget, as the small widget controllers read them.
 */
public class WidgetSizes extends WidgetOptions {
    public WidgetSizes(Bundle options) {
        super(options);
    }
}
