/*
 * Read-only access to an item's text, icon, rating and count, plus a refresh hook. Rating is a
 * boxed Double, so it can be null. The icon is obtained as a Drawable through IconSource.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

public interface ItemInfo {
    String getTitle();

    String getSubtitle();

    IconSource getIcon();

    String getDescription();

    String getCallToAction();

    String getLabel();

    Double getRating();

    int getCount();

    void refresh();

    interface IconSource {
        Drawable getDrawable();
    }
}
