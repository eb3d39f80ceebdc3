/*
 * The setters must run before createRemoteViews, which reads them and builds a new RemoteViews on
 * each call. Day cells and hour cells are both filled by bindCell from the same forecast and
 * config, so every cell gets a label, a temperature and a drawable looked up by name. The two
 * kinds of cell differ only in their layouts and in which intent factory supplies their tap.
 */
package notification;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.time.DateTimeUtil;
import app.util2.TextUtils2;
import app.widget4.DayIntentFactory;
import app.widget4.TimeIntentFactory;
import app.widget5.RemoteViewLayouts;
import i18n.Strings;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * Builds the forecast part of the expanded ongoing notification: a row of day cells (today first)
 * and, under it, the hours of the selected day. A tap on a day sends its item id; a tap on the
 * selected day, or on a later day with a free license, opens the app (or the store).
 */
public class ForecastViewFactory {
    public static final int BASE_COLOR = 0x1a7fd1;

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;
    /** The hours of the selected day that get a time cell, in local time. */
    private static final int[] TIME_HOURS = {6, 9, 12, 15, 18, 21};

    private final Context context;
    private final Location location;
    private final ForecastWeather forecast;
    private final ForecastViewConfig config;
    private final DayIntentFactory dayIntentFactory;
    private final TimeIntentFactory timeIntentFactory;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    private boolean freeLicense;
    private int availableWidth;
    /**
     * Caps the number of day cells before the width check is applied.
     */
    private int maxItemCount = 8;
    private int selectedItemId;

    public ForecastViewFactory(Context context, Location location, ForecastWeather forecast, ForecastViewConfig config, DayIntentFactory dayIntentFactory, TimeIntentFactory timeIntentFactory) {
        this.context = context;
        this.location = location;
        this.forecast = forecast;
        this.config = config;
        this.dayIntentFactory = dayIntentFactory;
        this.timeIntentFactory = timeIntentFactory;
    }

    public void setFreeLicense(boolean value) {
        freeLicense = value;
    }

    /** The width the row may take, in pixels; it limits the number of day cells. */
    public void setAvailableWidth(int px) {
        availableWidth = px;
    }

    public void setMaxItemCount(int count) {
        maxItemCount = count;
    }

    /** The selected day's item id (0 is today). */
    public void setWidth(int itemId) {
        selectedItemId = itemId;
    }

    public RemoteViews createRemoteViews() {
        String pkg = context.getPackageName();
        RemoteViews root = new RemoteViews(pkg, config.layoutId);
        if (config.backgroundColor != null) {
            RemoteViewLayouts.setBackgroundColor(root, R.id.forecast_background, config.backgroundColor);
        }
        // Cleared so that each row holds only the cells added below.
        root.removeAllViews(R.id.forecast_row1);
        root.removeAllViews(R.id.forecast_row2);
        LocationInfo info = location.getInfo();
        // Without location info or a forecast, the caller gets just the empty frame, with its
        // background colour if one is set.
        if (info == null || !forecast.have()) {
            return root;
        }
        float timeZone = info.getTimeZone();
        // Start of today at the location's offset. Day and hour times below are counted in that
        // frame and turned into GMT with toUtc before each forecast lookup.
        long todayLocal = DateTimeUtil.getStartOfDay(DateTimeUtil.nowAtOffset(timeZone));
        // At least one cell, for today, and at most maxItemCount: 10 forecast days with a cap of 8
        // give 8, and none give 1.
        int count = Math.min(Math.max(forecast.findForecastDayCount(), 1), maxItemCount);
        int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_forecast_cell_width);
        // The width may cut the count further, but never below 1: 500 px over 120 px cells gives
        // 4, and 100 px gives 0, which is raised to 1. An unset width or a zero cell size skips
        // this step.
        if (availableWidth > 0 && cellWidth > 0) {
            count = Math.max(1, Math.min(count, availableWidth / cellWidth));
        }
        // A selected day beyond the cells shown falls back to today: item 5 with 4 cells selects
        // 0.
        int selected = selectedItemId < count ? selectedItemId : 0;
        for (int i = 0; i < count; i++) {
            long dayLocal = todayLocal + i * DAY;
            RemoteViews cell = new RemoteViews(pkg, i == 0 ? config.liveDayCellLayoutId : config.dayCellLayoutId);
            String label = i == 0 ? Strings.get("Today") : formatWeekday(dayLocal);
            // A day cell shows the weather at 14:00 of that local day.
            bindCell(cell, label, DateTimeUtil.toUtc(dayLocal + 14 * HOUR, timeZone), i == selected);
            // Tells the intent factory whether the tap has a defined target. A null intent leaves
            // the cell without a click.
            boolean defined = i == selected || (freeLicense && i > 0);
            PendingIntent intent = dayIntentFactory.createPendingIntent(i, defined, info, dayLocal);
            if (intent != null) {
                cell.setOnClickPendingIntent(R.id.cell, intent);
            }
            root.addView(R.id.forecast_row1, cell);
        }
        // The hour row is left out when the config has no time cell layout, or when a free license
        // has a later day selected.
        if (config.timeCellLayoutId == 0 || (freeLicense && selected > 0)) {
            return root;
        }
        long selectedDayLocal = todayLocal + selected * DAY;
        for (int i = 0; i < TIME_HOURS.length; i++) {
            // With day 1 selected, these are tomorrow's hours, one cell per entry of TIME_HOURS.
            long timeLocal = selectedDayLocal + TIME_HOURS[i] * HOUR;
            RemoteViews cell = new RemoteViews(pkg, config.timeCellLayoutId);
            bindCell(cell, TextUtils2.twoDigits(TIME_HOURS[i]) + ":00", DateTimeUtil.toUtc(timeLocal, timeZone), false);
            PendingIntent intent = timeIntentFactory.createPendingIntent(i, false, info, timeLocal);
            if (intent != null) {
                cell.setOnClickPendingIntent(R.id.cell, intent);
            }
            root.addView(R.id.forecast_row2, cell);
        }
        return root;
    }

    private void bindCell(RemoteViews cell, String label, long gmt, boolean selected) {
        cell.setTextViewText(R.id.label, label);
        cell.setTextColor(R.id.label, selected && config.accentColor != null ? config.accentColor : config.labelColor);
        float temperature = forecast.findTemperatureForGmt(gmt);
        cell.setTextViewText(R.id.temperature, Float.isNaN(temperature) ? "?" : WeatherUtil.formatTemperature(temperature, false, false));
        cell.setTextColor(R.id.temperature, config.baseColor);
        MomentWeather weather = forecast.findWeatherForGmt(gmt);
        int icon = weather == null ? -1 : iconPicker.pickForDayTime(weather, false);
        String size = config.largeIcons ? "_large_" : "_";
        // The drawable is found by name: the style "colorBright" with large icons gives
        // weather_icons_color_bright_large_ followed by the icon number from twoDigits. A missing
        // drawable or no weather gives 0.
        int id = icon < 0 ? 0 : context.getResources().getIdentifier("weather_icons_" + camelToSnake(config.iconStyle) + size + TextUtils2.twoDigits(icon), "drawable", context.getPackageName());
        if (id != 0) {
            cell.setImageViewResource(R.id.icon, id);
        }
        // INVISIBLE rather than GONE, so a cell without an icon keeps its size and stays aligned
        // with the others.
        cell.setViewVisibility(R.id.icon, id != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /** "colorBright" names the icon series weather_icons_color_bright_…. */
    private static String camelToSnake(String style) {
        // A null style gives "color". Locale.ROOT keeps the lower-casing the same in every device
        // language.
        return style == null ? "color" : style.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    private static String formatWeekday(long dayLocal) {
        // forLanguageTag reads hyphenated tags, so a locale string such as de_DE is turned into
        // de-DE first.
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.forLanguageTag(String.valueOf(Strings.getLocale()).replace('_', '-')));
        // dayLocal already has the offset added, so formatting it as UTC shows the location's own
        // weekday.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(dayLocal));
    }
}
