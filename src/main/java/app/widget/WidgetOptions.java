/*
 * Turns the launcher's widget options bundle into portrait and landscape sizes: portrait pairs the
 * minimum width with the maximum height, landscape the maximum width with the minimum height. The
 * four-int constructor sets those sizes directly and keeps the min/max fields matching them.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;

import java.util.List;

/**
 * A widget's size options as the launcher reports them, in dp. Portrait is minWidth x maxHeight,
 * landscape is maxWidth x minHeight; on API 31 and later the launcher also lists exact sizes.
 */
public class WidgetOptions {
    public int minWidth;
    public int maxWidth;
    public int minHeight;
    public int maxHeight;
    public int portraitWidth;
    public int portraitHeight;
    public int landscapeWidth;
    public int landscapeHeight;
    private List<SizeF> sizes;

    public WidgetOptions(Bundle options) {
        // A null bundle leaves every bound at 0, so the derived sizes are 0 and isValid returns
        // false.
        if (options != null) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // OPTION_APPWIDGET_SIZES exists only from API 31; below that sizes stays null and
            // getSizes returns null.
            if (Build.VERSION.SDK_INT >= 31) {
                sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            }
        }
        portraitWidth = minWidth;
        portraitHeight = maxHeight;
        landscapeWidth = maxWidth;
        landscapeHeight = minHeight;
    }

    public WidgetOptions(int portraitWidth, int portraitHeight, int landscapeWidth, int landscapeHeight) {
        // Starts from the null-bundle case so sizes is null, then sets each size and its matching
        // bound, e.g. portraitWidth 110 also makes minWidth 110.
        this((Bundle) null);
        this.portraitWidth = minWidth = portraitWidth;
        this.portraitHeight = maxHeight = portraitHeight;
        this.landscapeWidth = maxWidth = landscapeWidth;
        this.landscapeHeight = minHeight = landscapeHeight;
    }

    public List<SizeF> getSizes() {
        return sizes;
    }

    public boolean isValid() {
        return portraitWidth > 0 && portraitHeight > 0 && landscapeWidth > 0 && landscapeHeight > 0;
    }

    @Override
    public String toString() {
        return "portrait " + portraitWidth + "x" + portraitHeight + ", landscape " + landscapeWidth + "x" + landscapeHeight;
    }
}
