package app.widget4;

import android.widget.RemoteViews;

/**
 * Adds to the views a forecast cell has built.
 */
public interface RemoteViewsUpdater {
    void updateViews(RemoteViews views);
}
