/*
 * Renders the first day cell. With the location shown it displays "Today", the location name and
 * the date; otherwise it uses the plain day layout with "Today" as the day name. Selection
 * shading, the click target and max width are added around either variant.
 */
package app.widget.forecast;

import android.view.View;
import android.widget.RemoteViews;

import widget.icon.WidgetIconHelper;
import app.widget5.RemoteViewLayouts;
import i18n.Strings;
import app.util4.DisplayUtils;

import yo.app.R;

public class LiveDayCell extends DayCell {
    private String locationName;
    private boolean myLocationVisible;
    private boolean myTodayDateVisible;
    private int myMaxWidth;

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        if (myLocationVisible) {
            fillLiveViews(views);
        } else {
            bindDayLayout(views);
        }
        // The background is applied after either variant so that both get the same selection
        // styling.
        applyBackground(views, selected);
        if (clickIntent != null) {
            views.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }
        // Hidden cells (device theme) get no shadow color, so the theme background stays visible.
        if (selected && !hidden) {
            RemoteViewLayouts.setBackgroundColor(views, R.id.day, shadowColor);
        }

        addSelectorSection(views);

        // A non-positive width leaves the layout's own max width.
        if (myMaxWidth > 0) {
            views.setInt(R.id.location_name, "setMaxWidth", myMaxWidth);
        }

        return views;
    }

    protected void bindDayLayout(RemoteViews views) {
        // The controller puts its pixel height into dayIndex and a dp threshold (75, or -1 with
        // the time bar) into offsetHours, so text shrinks only on short widgets without a time
        // bar.
        boolean isSmall = dayIndex < DisplayUtils.dpToPx(context, this.offsetHours);
        views.setTextViewText(R.id.today_name, Strings.translate("Today"));
        if (isSmall) {
            RemoteViewLayouts.setTextSizeDip(views, R.id.today_name, nameSize);
        }
        views.setViewVisibility(R.id.today_name, View.VISIBLE);
        applyTextColor(views, R.id.today_name);
        views.setViewVisibility(R.id.day_name, View.GONE);
        views.setTextViewText(R.id.day_temperature, temperatureText);
        if (!hidden) {
            views.setTextColor(R.id.day_temperature, textColor);
        }
        views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (isSmall) {
            RemoteViewLayouts.setTextSizeDip(views, R.id.day_temperature, temperatureSize);
        }
        int iconVisibility = showIcon ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.day_weather_icon, iconVisibility);
        if (iconVisibility == View.VISIBLE) {
            WidgetIconHelper iconHelper = WidgetIconHelper.instance;
            // The icon resource is the helper's base resource shifted by the picker's offset.
            iconHelper.applyIconSet(views, R.id.day_weather_icon, weatherIconId, iconHelper.getIconRes() + iconOffset);
        }
    }

    private void fillLiveViews(RemoteViews views) {
        views.setTextViewText(R.id.today_name, Strings.translate("Today"));
        views.setViewVisibility(R.id.today_name, View.VISIBLE);
        views.setTextViewText(R.id.location_name, locationName);
        views.setViewVisibility(R.id.location_name, myLocationVisible ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.today_date, myTodayDateVisible ? View.VISIBLE : View.GONE);
        if (myTodayDateVisible) {
            views.setTextViewText(R.id.today_date, dayName);
            applyTextColor(views, R.id.today_date);
        }
        // Hidden cells keep the layout's text colors.
        if (!hidden) {
            views.setTextColor(R.id.location_name, textColor);
            views.setTextColor(R.id.today_name, textColor);
        }
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setMaxWidth(int maxWidth) {
        myMaxWidth = maxWidth;
    }

    public void setTodayDateVisible(boolean visible) {
        myTodayDateVisible = visible;
    }

    public void setLocationVisible(boolean locationVisible) {
        myLocationVisible = locationVisible;
    }
}
