/*
 * Renders one widget info cell as RemoteViews: an optional time line, a text line, an icon drawn
 * from an icon set by level, and a click target. Non-plain cells are drawn as a tinted,
 * alpha-scaled image with a transparent view background. Plain cells keep their layout's
 * background, or a dynamic selector color on API 31 and above.
 */
package app.widget.forecast;

import android.app.PendingIntent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import widget.icon.WidgetIconHelper;
import app.widget5.RemoteViewLayouts;

import yo.app.R;

public class InfoCell extends WidgetCell {

    public CharSequence timeText;
    public CharSequence text;
    public String iconName;
    public PendingIntent clickIntent;
    public boolean plain = false;
    public boolean timeAccent = false;
    public boolean textAccent = false;
    public Integer timeColor;
    public Integer textColor2;
    public int iconLevel;
    public int imageResource;
    public boolean dynamicBackground = false;

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        fillTime(views);
        fillText(views);
        fillIcon(views);
        fillBackground(views);
        views.setOnClickPendingIntent(R.id.cell, clickIntent);

        // Runs after fillBackground, so non-plain cells show only the tinted image set there.
        if (!plain) {
            RemoteViewLayouts.setBackgroundColor(views, R.id.cell, Color.TRANSPARENT);
        }

        return views;
    }

    private void fillText(RemoteViews views) {
        // A null text leaves the view INVISIBLE, so it still takes up its space in the layout.
        boolean textVisible = text != null;
        if (textVisible) {
            views.setTextViewText(R.id.t, text);
            if (textColor2 != null) {
                views.setTextColor(R.id.t, textColor2);
            }
            // On API 31 and above the accent attribute is applied after textColor2 and takes its
            // place.
            if (textAccent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColorAttr(R.id.t, "setTextColor", android.R.attr.colorAccent);
            }
            views.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private void fillTime(RemoteViews views) {
        // Only an empty string hides the time with GONE; a null timeText still leaves the view
        // visible.
        boolean isVisible = !"".equals(timeText);
        views.setViewVisibility(R.id.time, isVisible ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.time, timeText);
        if (timeColor != null) {
            views.setTextColor(R.id.time, timeColor);
        }
        if (timeAccent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorAttr(R.id.time, "setTextColor", android.R.attr.colorAccent);
        }
    }

    private void fillIcon(RemoteViews views) {
        // Level 0 or below hides the icon but keeps its space.
        boolean isVisible = iconLevel > 0;
        views.setViewVisibility(R.id.i, isVisible ? View.VISIBLE : View.INVISIBLE);

        if (isVisible) {
            WidgetIconHelper iconHelper = WidgetIconHelper.instance;
            iconHelper.applyIconSet(views, R.id.i, iconName, iconLevel);
        }
    }

    protected void fillBackground(RemoteViews views) {
        if (plain) {
            if (dynamicBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColor(R.id.cell, "setBackgroundColor", R.color.dynamic_selector_color);
            }
            return;
        }

        // Alpha from 0 to 1 is scaled to 0 to 255; for example 0.5 becomes 127.
        views.setInt(R.id.cell, "setAlpha", (int)(alpha * 0xff));
        // The color is made opaque because transparency is applied separately through setAlpha.
        int opaqueColor = 0xff000000 | color;
        views.setInt(R.id.cell, "setColorFilter", opaqueColor);
        views.setImageViewResource(R.id.cell, imageResource);
    }
}
