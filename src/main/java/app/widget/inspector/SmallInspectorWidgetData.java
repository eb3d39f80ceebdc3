/*
 * A plain data cell for the small inspector widget: WidgetDataBuilder fills its public fields, and
 * createRemoteViews turns them into RemoteViews from small_inspector_layout. Under the device
 * theme, background and text colors are left to the layout.
 */
package app.widget.inspector;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.widget.forecast.WidgetCell;

import app.widget5.RemoteViewLayouts;

import widget.icon.WidgetIconHelper;

import yo.app.R;

public class SmallInspectorWidgetData extends WidgetCell {
    public String temperatureText;
    public String windText;
    public String feelsLikeText;
    public boolean showWeatherIcon;
    public String weatherIconName;
    public int weatherIconColor;
    public PendingIntent clickIntent;
    public boolean isDeviceTheme;

    public SmallInspectorWidgetData() {
        this.setLayoutId(R.layout.small_inspector_layout);
    }

    private void setTextWithColor(RemoteViews views, int viewId, String text) {


        // Null text keeps the layout's text. OR-ing in the alpha byte makes the color opaque, so
        // 0x336699 becomes 0xFF336699.
        if (text != null)
            views.setTextViewText(viewId, text);

        if (!this.isDeviceTheme)
            views.setTextColor(viewId, 0xFF000000 | this.textColor);
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.layoutId);
        if (!this.isDeviceTheme) {
            // The background color is cleared before the drawable is applied. Alpha is scaled from
            // 0–1 to 0–255 and truncated, so 0.5 gives 127.
            views.setInt(R.id.widget_background, "setBackgroundColor", 0x00000000);
            views.setImageViewResource(R.id.widget_background, this.backgroundResource);
            RemoteViewLayouts.setImageAlpha(views, R.id.widget_background, (int)(this.alpha * (float)255));
            RemoteViewLayouts.setOpaqueColorFilter(views, R.id.widget_background, 0xFF000000 | this.color);
        }

        // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift.
        views.setViewVisibility(R.id.weather_icon, this.showWeatherIcon ? View.VISIBLE : View.INVISIBLE);
        if (this.showWeatherIcon) {
            WidgetIconHelper.instance.applyIconSet(views, R.id.weather_icon, this.weatherIconName, this.weatherIconColor);
        }

        this.setTextWithColor(views, R.id.temperature, this.temperatureText);
        // Wind goes into the top slot and feels-like into the bottom slot.
        this.setTextWithColor(views, R.id.top, this.windText);
        this.setTextWithColor(views, R.id.bottom, this.feelsLikeText);
        // clickIntent stays null unless the builder was enabled.
        views.setOnClickPendingIntent(R.id.root, this.clickIntent);

        return views;
    }
}
