/*
 * Renders the nano weather widget through the shared base, choosing among six layouts by theme and
 * widget height. On API 31 and later, with reported sizes, each size gets its own RemoteViews,
 * built from its converted width and a layout picked from its height, returned as a size-keyed
 * map; otherwise one render uses the current orientation's width and height. An orientation
 * listener added in the constructor re-renders on rotation and is removed in onDispose.
 */
package app.widget.controller;

import app.core.AppHost;
import app.util4.DisplayUtils;
import widget.WidgetInfo;
import widget.WidgetSizes;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import widget.WidgetConfig;

import yo.app.R;

public class NanoWidgetController extends BaseWidgetController {
    private final AppHost.OrientationListener dataListener;

    public NanoWidgetController(Context context, WidgetInfo info) {
        super(context, info, "NanoWidgetController");
        this.dataListener = newOrientation -> onDataChanged(newOrientation);
        AppHost.getInstance().addOrientationListener(this.dataListener);
    }

    @Override
    protected ViewIds createViewIds() {
        ViewIds viewIds = new ViewIds();
        viewIds.backgroundId = R.id.widget_background;
        viewIds.nameId = R.id.location_name;
        viewIds.temperatureId = R.id.temperature;
        viewIds.iconId = R.id.weather_icon;
        return viewIds;
    }

    @Override
    public RemoteViews createRemoteViews() {
        int displayWidth;
        int displayHeight;
        Bundle options = getWidgetOptions();
        WidgetSizes sizes = new WidgetSizes(options);
        List<SizeF> sizesList = sizes.getSizes();
        if (Build.VERSION.SDK_INT >= 31 && sizesList != null && !sizesList.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap();
            for (SizeF size : sizesList) {
                float width = size.getWidth();
                // Width is converted with dpToPxFloat but height is only rounded, so the 68
                // threshold applies to the unconverted height; for example 67.6 rounds to 68 and
                // picks a tall layout.
                RemoteViews views = buildRemoteViews(Math.round(DisplayUtils.dpToPxFloat(this.context, width)), getLayoutIdForHeight(Math.round(size.getHeight())));
                if (views == null) {
                    // A null for any size abandons the whole map.
                    return null;
                }
                // Device theme nests the views in empty_layout's root container, as in the mini
                // widget.
                if (getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                    RemoteViews childViews = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    childViews.addView(R.id.empty_layout_root, views);
                    views = childViews;
                }
                map.put(size, views);
            }
            return new RemoteViews(map);
        } else if (this.context.getResources().getConfiguration().orientation == 1) {
            displayWidth = DisplayUtils.dpToPx(this.context, sizes.portraitWidth);
            // As in the map branch, the height stays unconverted while the width goes through
            // dpToPx.
            displayHeight = sizes.portraitHeight;
        } else {
            displayWidth = DisplayUtils.dpToPx(this.context, sizes.landscapeWidth);
            displayHeight = sizes.landscapeHeight;
        }
        return buildRemoteViews(displayWidth, getLayoutIdForHeight(displayHeight));
    }

    @Override
    protected void onDispose() {
        AppHost.getInstance().removeOrientationListener(this.dataListener);
        super.onDispose();
    }

    protected int getLayoutIdForHeight(int height) {
        int tallLayoutId;
        // Heights of 68 and more get the taller layout variants
        boolean useTallLayout = height >= 68;
        int layoutId = R.layout.nano_widget_layout;
        // This class's createViewIds always returns a new object, so with it only useTallLayout
        // decides.
        if (createViewIds() != null && useTallLayout) {
            layoutId = R.layout.nano_widget_layout_58;
        }
        // Bold and device theme override the plain choice: short heights give
        // nano_widget_layout_bold or the device-theme layout, 68 and up give the 58 bold or 58
        // device-theme layout.
        if (useBoldTheme()) {
            layoutId = R.layout.nano_widget_layout_bold;
            if (getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                layoutId = R.layout.nano_widget_layout_device_theme;
            }
            if (createViewIds() != null && useTallLayout) {
                tallLayoutId = R.layout.nano_widget_layout_58_bold;
                if (getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                    tallLayoutId = R.layout.nano_widget_layout_58_device_theme;
                }
                layoutId = tallLayoutId;
            }
        }
        return layoutId;
    }

    private void onDataChanged(boolean newOrientation) {
        updateViews();
    }
}
