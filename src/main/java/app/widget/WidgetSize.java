package app.widget;

import android.os.Bundle;

/**
 * A widget's size in dp, portrait and landscape: from the launcher's options or a kind's default.
 */
public class WidgetSize extends WidgetOptions {
    public WidgetSize(Bundle options) {
        super(options);
    }

    public WidgetSize(int portraitWidth, int portraitHeight, int landscapeWidth, int landscapeHeight) {
        super(portraitWidth, portraitHeight, landscapeWidth, landscapeHeight);
    }
}
