/*
 * Callbacks that load, cancel, preload and cache-check the image of an indexed LandscapeViewItem,
 * optionally into an ImageView.
 */
package app.callback2;

import android.widget.ImageView;

public interface ImageRequestListener {
    void loadInto(int index, app.organizer.LandscapeViewItem view, ImageView uiImage);

    void cancel(app.organizer.LandscapeViewItem view);

    void onPreload(int index, app.organizer.LandscapeViewItem view);

    boolean isCached(int index, app.organizer.LandscapeViewItem view);
}
