/*
 * Renders the mini weather widget through the shared base. On API 31 and later, when the widget
 * reports its sizes, it builds one RemoteViews per size and returns them as a size-keyed map;
 * otherwise it renders once at the portrait or landscape width matching the current orientation.
 * An orientation listener registered in the constructor re-renders on rotation and is removed in
 * onDispose before base cleanup.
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

public class MiniWidgetController extends BaseWidgetController {
    private final AppHost.OrientationListener dataListener;

    public MiniWidgetController(Context context, WidgetInfo info) {
        super(context, info, "MiniWidgetController");
        // Stored so onDispose removes the same instance.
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
        Bundle options = getWidgetOptions();
        WidgetSizes sizes = new WidgetSizes(options);
        List<SizeF> sizesList = sizes.getSizes();
        if (Build.VERSION.SDK_INT >= 31 && sizesList != null && !sizesList.isEmpty()) {
            Map<SizeF, RemoteViews> map = new HashMap();
            for (SizeF size : sizesList) {
                float width = size.getWidth();
                // Each size's width goes through dpToPxFloat and is rounded, so buildRemoteViews
                // receives the converted value here.
                RemoteViews views = buildRemoteViews(Math.round(DisplayUtils.dpToPxFloat(this.context, width)), getLayoutId());
                if (views == null) {
                    // One unresolved location aborts the whole map, so no size is updated.
                    return null;
                }
                // Under the device theme each size's views are nested inside empty_layout's root
                // container.
                if (getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                    RemoteViews masterViews = new RemoteViews(this.context.getPackageName(), R.layout.empty_layout);
                    masterViews.addView(R.id.empty_layout_root, views);
                    views = masterViews;
                }
                map.put(size, views);
            }
            return new RemoteViews(map);
        } else if (this.context.getResources().getConfiguration().orientation == 1) {
            displayWidth = sizes.portraitWidth;
        } else {
            displayWidth = sizes.landscapeWidth;
        }
        return buildRemoteViews(DisplayUtils.dpToPx(this.context, displayWidth), getLayoutId());
    }

    @Override
    protected void onDispose() {
        AppHost.getInstance().removeOrientationListener(this.dataListener);
        super.onDispose();
    }

    protected int getLayoutId() {
        // useBoldTheme is also true for the device theme, so the device-theme check sits inside
        // the bold branch; the plain layout is used only when neither applies.
        if (useBoldTheme()) {
            if (getTheme().theme == WidgetConfig.ThemeMode.THEME_DEVICE) {
                return R.layout.mini_widget_layout_device_theme;
            }
            return R.layout.mini_widget_layout_bold;
        }
        return R.layout.mini_widget_layout;
    }

    private void onDataChanged(boolean newOrientation) {
        updateViews();
    }
}
