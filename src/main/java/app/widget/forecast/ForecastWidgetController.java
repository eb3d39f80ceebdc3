/*
 * Builds the forecast widget's RemoteViews for one location and keeps that location's shared
 * Moment in step with taps and outside changes. setSize turns the host's pixel size into an
 * effective width and height and decides whether the time bar and the extra header line fit.
 * buildRows calls updateLayout to derive the cell layouts, widths, day count and tint into a
 * LayoutConfig, then creates one cell per day (the first a LiveDayCell), an optional trailing
 * ConfigCell, and lets ForecastBuilder fill the time bar. setSettings must be called before
 * buildRows or onReceive, because settings is read without a null check.
 */
package app.widget.forecast;

import app.core.AppHost;
import app.core.MomentChangeEvent;
import app.clock.ClockSmallViewConfigurator;
import app.clock.LayoutSizeAccumulator;
import app.clock.WidestDigitFinder;
import app.core2.Config;
import app.core2.CrashReporter;
import app.event.Signal;
import app.items.ItemStore;
import app.time.DateTimeUtil;
import app.theme.ThemeColors;
import app.widget.inspector.WidgetDataBuilder;
import app.widget4.DayIntentFactory;
import app.widget4.RemoteViewsUpdater;
import app.widget4.TimeIntentFactory;
import app.util3.Utils;
import app.util4.DisplayUtils;
import log.Logger;
import core.AppHolder;
import notification.NotificationStyle;
import units.UnitSystems;
import i18n.Strings;
import app.locale.AppStartup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;
import widget.WidgetConfig;
import widget.WidgetController;

public class ForecastWidgetController {
    private final String tag;

    private int width;
    private int height;
    /**
     * Starts at -1 so the first setSize call goes through its change check unless it is given
     * exactly -1.
     */
    private int requestedWidth = -1;
    private int requestedHeight;
    /**
     * Both flags are recomputed by each setSize call and read by the layout, cell and background
     * code.
     */
    private boolean timeBarVisible;
    private boolean additionalLineVisible;

    private boolean preview;
    private Context context;
    private Date currentDate;
    private List<DayCell> cells;
    private RemoteViewsUpdater footer;
    private final WidgetDataBuilder cellBuilder;

    private DayIntentFactory cellProvider;
    private LayoutConfig layout;
    /**
     * Index of the highlighted day cell; it is only honored while the time bar is shown.
     */
    private int selectedDay;
    public boolean bottomRow;
    private boolean interactive = true;
    private boolean dimmed;

    private final Moment moment;
    private final Location location;

    private TimeIntentFactory widgetData;
    private final MomentModel model;


    private final WeatherIconPicker iconPicker;
    private WidgetSettings settings;
    private final ForecastBuilder forecastModel;

    private boolean centered;

    private LayoutSizeAccumulator textMeasurer;
    private WidestDigitFinder temperatureFormatter;
    private ClockSmallViewConfigurator iconMeasurer;
    /**
     * Both values are compared against heights, converted to pixels: at least 115dp makes room for
     * the time bar, and more than wideWidthDp + 70 (212dp) makes room for the extra line.
     */
    public int minWidthDp = 115;
    public int wideWidthDp = 142;
    public Signal updater = new Signal<>();
    public boolean showHeader = true;
    public boolean showDivider = true;

    public ForecastWidgetController(MomentModel model) {
        // The class simple name is used as the log tag only when logging is on; otherwise a fixed
        // name is used.
        tag = Config.logEnabled ? getClass().getSimpleName() : "ForecastViewController";
        width = -1;
        timeBarVisible = true;
        context = AppHolder.get().getContext();
        currentDate = new Date();
        cells = new ArrayList<DayCell>();
        this.model = model;
        moment = model.moment;
        location = model.location;
        temperatureFormatter = new WidestDigitFinder(context);
        forecastModel = new ForecastBuilder(moment, location);
        cellBuilder = new WidgetDataBuilder(model, location);
        iconPicker = new WeatherIconPicker();
        textMeasurer = new LayoutSizeAccumulator(AppHolder.get().getContext());
        iconMeasurer = new ClockSmallViewConfigurator(AppHolder.get().getContext());
    }

    /**
     * Handles a widget tap: it moves the shared moment to the tapped day or time (or back to
     * live), stores an optional item id, saves the moment and reapplies the model.
     */
    public void onReceive(Intent intent) {
        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        // Intents without a location id are ignored.
        if (locationId == null) return;

        // Target id 7 belongs to the extra header line and is handed entirely to its builder,
        // leaving the moment untouched.
        if (7 == extras.getInt("extra_target_id")) {
            cellBuilder.handleIntent(intent);
            return;
        }

        String dateText = extras.getString("date");
        long date = DateTimeUtil.parseDate(dateText);
        String timeText = extras.getString("time");
        long localTime = DateTimeUtil.parseDateLocal(timeText);
        Logger.info(tag, "onReceive: dateText=" + dateText + ", timeText=" + timeText);
        Logger.info(tag, "onReceive: date=" + date + ", localTime=" + localTime);
        Moment moment = this.moment;
        // A date takes precedence over a time. The day is only set again when it differs or the
        // day part is not "day", so re-tapping the shown day does not dirty the moment.
        if (date != 0) {
            if (DateTimeUtil.daysBetween(moment.getLocalTime(), date) != 0 || !"day".equals(moment.dayPart)) {
                moment.setLocalDay(date);
            }
        } else if (localTime != 0) {
            moment.setLocalTime(localTime);
        } else if (!moment.isLive()) {
            moment.setLive();
        }
        ItemStore itemStore = AppHost.getInstance().getItemStore();
        // Uses settings.phase, so settings must already be set; an id of -1 is treated as absent.
        if (intent.hasExtra("extra_item_id")) {
            int itemId = intent.getIntExtra("extra_item_id", -1);
            if (itemId != -1) {
                itemStore.setItemId(settings.phase, intent.getExtras().getInt("extra_item_id"));
            }
        }
        // Saves before dispatching so that listeners reacting to the change read the stored
        // moment.
        itemStore.saveItem(locationId, moment);
        moment.dispatchChangeIfDirty();
        this.model.invalidateAll();
        this.model.apply();
    }

    /**
     * Copies an externally changed moment when the event targets this location by plain or
     * resolved id; any other location's change resets this moment to live.
     */
    public void onMomentChanged(MomentChangeEvent e) {
        Moment moment = model.moment;
        Location location = this.location;
        if (Utils.equalsNullSafe(location.getId(), e.locationId) || Utils.equalsNullSafe(location.getResolvedId(), e.locationId)) {
            moment.assign(e.moment);
        } else {
            moment.setLive();
            moment.dispatchChangeIfDirty();
        }
    }


    /**
     * Callers pass a pixel height despite the parameter name; zero counts as fitting, for example
     * a size the host has not yet reported.
     */
    private boolean fitsTimeRow(int heightDp) {
        return heightDp == 0 || heightDp >= DisplayUtils.dpToPx(context, minWidthDp);
    }

    /**
     * Requires the time bar to fit as well, so the extra line never appears without the time bar.
     */
    private boolean hasExtraSpace(int heightDp) {
        return fitsTimeRow(heightDp) && heightDp > DisplayUtils.dpToPx(context, wideWidthDp + 70);
    }

    public void setCellProvider(DayIntentFactory cellProvider) {
        this.cellProvider = cellProvider;
    }

    /**
     * Builds a fresh container on every call; updateLayout runs first because the cell loop, the
     * background code and ForecastBuilder all read the new layout.
     */
    public WidgetCell buildRows() {
        forecastModel.setNightMode(interactive);
        cellBuilder.setEnabled(interactive);

        ForecastContainer container = new ForecastContainer();
        container.clearCells();
        updateLayout();
        container.setLayoutId(layout.layoutId);
        container.setShowTimeBar(timeBarVisible);
        if (timeBarVisible) {
            forecastModel.setContainer(container);
        }
        cellBuilder.widgetInfo = settings;
        cellBuilder.styleInfo = layout;
        long now = moment.getDayStartLocal();
        cells.clear();
        int dayCount = layout.dayCount;
        for (int i = 0; i < dayCount; i++) {
            boolean isLive = i == 0;
            DayCell cell;
            if (isLive) {
                LiveDayCell liveCell = new LiveDayCell();
                cell = liveCell;
                // layout.dateWidth stays at the LayoutConfig default unless the wide layout with a
                // time bar is in use.
                liveCell.setMaxWidth(layout.dateWidth);
            } else {
                cell = new DayCell();
            }
            cell.setHidden(settings.theme == WidgetConfig.ThemeMode.THEME_DEVICE);
            // Without the time bar every cell is drawn as selected.
            cell.setSelected(!timeBarVisible || i == selectedDay);
            // With a trailing config cell the count is raised by one, so the last day is not
            // treated as the row's right edge and gets no right-rounded background.
            fillDayCell(isLive, i, (centered && !timeBarVisible) ? layout.dayCount + 1 : layout.dayCount, cell);
            fillDay(isLive, i, now, cell);
            container.addDayCell(cell);
        }
        // The config button takes the row's right edge only in centered mode without a time bar.
        if (centered && !timeBarVisible) {
            ConfigCell configCell = new ConfigCell();
            configCell.setHidden(settings.theme == WidgetConfig.ThemeMode.THEME_DEVICE);
            fillTodayCell(configCell);
            configCell.setListener(footer);
            container.addDayCell(configCell);
        }
        if (timeBarVisible) {
            forecastModel.setNightMode(interactive);
            forecastModel.setParams(layout);
            forecastModel.setSettings(settings);
            // An alpha of 0.02 or less counts as a transparent background.
            boolean isTransparent = settings.alpha <= 0.02f;
            // The time bar uses the dark theme unless the background is transparent and a day
            // other than today is selected.
            forecastModel.setDarkTheme(!isTransparent || selectedDay == 0);
            forecastModel.build();
        }
        if (showHeader && additionalLineVisible) {
            container.setAdditionalCell(cellBuilder.buildWidgetData());
        }
        return container;
    }

    /**
     * Styles the trailing config cell; its right-top rounding matches the last day's rounding when
     * labels are shown.
     */
    private void fillTodayCell(WidgetCell cell) {
        if (settings.showLabels) {
            cell.backgroundResource = R.drawable.widget_rect_background_right_top_rounded;
        } else {
            cell.backgroundResource = R.drawable.widget_rect_background;
        }
        cell.setUseBackgroundImage(settings.loaded);
        applyTextStyle(false, cell);
    }

    /**
     * Returns the vertical space reserved for a section: 2dp, plus 4dp more under the device theme
     * or when WidgetController.enabled. Example: with the device theme the header gets (2 + 4) × 3
     * = 18dp and the cell padding (2 + 4) × 2 = 12dp; without it, 6dp and 4dp.
     */
    private int computeCellPadding(boolean addCellPadding, boolean showHeader) {
        int padding = DisplayUtils.dpToPx(context, 2);
        int themePadding = 0;
        if (settings.theme == WidgetConfig.ThemeMode.THEME_DEVICE || WidgetController.enabled) {
            themePadding = DisplayUtils.dpToPx(context, 4);
        }
        return showHeader ? (padding + themePadding) * 3 : addCellPadding ? (padding + themePadding) * 2 : padding;
    }

    private String formatTime(long time) {
        String pattern = Strings.getPattern(Strings.getLocaleTag());
        return AppStartup.formatDate(time, pattern);
    }

    /**
     * Derives the per-size layout: the day cell width, the live date width, which cell layouts to
     * use, how many day and time cells fit, and the tint color.
     */
    private void updateLayout() {
        LayoutConfig config = new LayoutConfig();
        textMeasurer.clear();
        // The narrow cell width is 8dp + icon size + a two-widest-digit temperature sample + 2dp.
        textMeasurer.addDp(8, 0, true);
        textMeasurer.addSize(context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_icon_size), 0, true);
        String widestDigit = temperatureFormatter.getWidestDigit();
        String temperatureText = widestDigit + widestDigit;
        // The sample carries a "+" when the unit symbol is hidden and a degree sign otherwise, so
        // it is as wide as the widest real reading.
        String temperatureSample = UnitSystems.getCurrent().isTemperatureSymbolHidden() ? "+" + temperatureText : temperatureText + "°";
        textMeasurer.addText(context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_temperature_size), temperatureSample, true);
        textMeasurer.addDp(2, 0, true);
        // Read before measureDateWidth, because that method clears the same shared measurer.
        int cellWidth = textMeasurer.getTotalWidth();
        int dateWidth = measureDateWidth();
        int heightDp = DisplayUtils.pxToDp(context, height);
        int cellLayoutId = R.layout.forecast_widget_live_day_cell_smaller;
        int dayLayoutId = R.layout.forecast_widget_day_cell_smaller;
        int timeCellLayoutId = R.layout.forecast_widget_time_cell_smaller;
        int baseWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_widget_narrow_view_time_cell_width);
        boolean timeBarVisible = this.timeBarVisible;
        // The wide layouts replace the measured cell width with a fixed dimension.
        if (isWideCell(heightDp)) {
            cellLayoutId = R.layout.forecast_widget_live_day_cell;
            dayLayoutId = R.layout.forecast_widget_day_cell;
            timeCellLayoutId = R.layout.forecast_widget_time_cell;
            cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            baseWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        }
        // Without the time bar, the no-time-bar day layouts replace whichever size was chosen
        // above.
        if (!timeBarVisible) {
            cellLayoutId = R.layout.forecast_widget_live_day_cell_no_time_bar;
            dayLayoutId = R.layout.forecast_widget_day_cell_no_time_bar;
        }
        int w = width;
        int slots = location.weather.forecast.findForecastDayCount();
        // The first forecast day is the live cell, so one slot is dropped; with no forecast days,
        // up to 5 are allowed.
        int maxDays = slots > 0 ? slots - 1 : 5;
        int centerWidth = (centered && !timeBarVisible) ? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0;
        // Width left for the forecast day cells after the live date and the optional config
        // button.
        int w1 = w - dateWidth - centerWidth;
        int slots1 = Math.min(w1 / cellWidth, maxDays);
        // The live cell plus the forecast days that fit. Example: w1 = 600px, cellWidth = 100px,
        // maxDays = 5 gives min(6, 5) + 1 = 6 cells.
        int dayCount = slots1 + 1;
        // Reserves the button width only when both this controller and ForecastBuilder show the
        // time bar.
        int timeSlots = timeBarVisible && forecastModel.isTimeBarVisible() ? context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0;
        int w2 = w - timeSlots;
        int slots2 = Math.min(w2 / baseWidth, 9);
        // The time cell count is kept between 3 and 9. Example: 500px / 60px = 8 cells; a 100px
        // width still yields 3.
        int timeCellCount = Math.max(slots2, 3);
        boolean logEnabled = Logger.enabled;
        config.maxCellCount = timeCellCount;
        config.visible = true;
        // OR-ing in 0xff000000 makes the default tint fully opaque.
        int color = 0xff000000 | NotificationStyle.defaultColor;
        if (settings.theme == WidgetConfig.ThemeMode.THEME_LIGHT) {
            color = -5302016;
        } else if (settings.theme == WidgetConfig.ThemeMode.THEME_CUSTOM) {
            // A custom theme derives the tint from the background color, with hue set to 0 and
            // saturation and value raised to at least 0.7.
            float[] hsv = new float[3];
            android.graphics.Color.colorToHSV(settings.backgroundColor, hsv);
            hsv[0] = 0.0f;
            hsv[1] = Math.max(hsv[1], 0.7f);
            hsv[2] = Math.max(hsv[2], 0.7f);
            color = android.graphics.Color.HSVToColor(hsv);
        }
        config.color = color;
        config.layoutId = R.layout.forecast_widget_layout;
        config.liveDayLayoutId = cellLayoutId;
        config.dayLayoutId = dayLayoutId;
        config.compact = true;
        config.timeLayoutId = timeCellLayoutId;
        config.cellWidth = cellWidth;
        // In every other case dateWidth keeps the LayoutConfig default.
        if (isWideCell(heightDp) && this.timeBarVisible) {
            config.dateWidth = dateWidth;
        }
        config.dayCount = dayCount;
        layout = config;
    }

    /**
     * Takes dp; true when there are at least wideWidthDp (142dp) or when the time bar is hidden.
     */
    private boolean isWideCell(int heightDp) {
        if (heightDp >= wideWidthDp || !timeBarVisible) {
            return true;
        }
        return false;
    }

    /**
     * Width of the live date text: the wider of today's formatted date and the translated "Today",
     * plus 4dp. Leaves the shared measurer holding only the "Today" text.
     */
    private int measureDateWidth() {
        textMeasurer.clear();
        String pattern = Strings.getPattern(Strings.getLocaleTag());
        long dayStart = moment.getDayStartLocal();
        String dateText = AppStartup.formatDate(dayStart, pattern);
        textMeasurer.addText(context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), dateText, true);
        int dateWidth = textMeasurer.getTotalWidth();
        textMeasurer.clear();
        textMeasurer.addText(context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_date_size), Strings.translate("Today"), true);
        int todayWidth = textMeasurer.getTotalWidth();
        return DisplayUtils.dpToPx(context, 4) + Math.max(dateWidth, todayWidth);
    }

    /**
     * Sets the day name, weekend tint, temperature and click intent of one cell; each day is
     * represented by its 15:00 local time.
     */
    private void fillDay(boolean isLive, int dayIndex, long now, DayCell cell) {
        long time;
        boolean selected = !timeBarVisible || dayIndex == selectedDay;
        boolean logEnabled = Config.logEnabled;
        // 54000000 ms = 15:00 of the day
        long dayTime = DateTimeUtil.floorToDay(now) + 54000000 + dayIndex * DateTimeUtil.MILLISECONDS_PER_DAY;
        // Only the live cell in time-bar mode shows the location and passes time 0 to the intent
        // factory; every other cell passes its own 15:00 time.
        if (isLive && timeBarVisible) {
            LiveDayCell liveCell = (LiveDayCell)cell;
            cell.setDayName(AppStartup.formatDate(now, Strings.getPattern(Strings.getLocaleTag())));
            liveCell.setLocationName(location.getInfo().formatTitle());
            time = 0L;
        } else {
            cell.setDayName(formatTime(dayTime));
            time = dayTime;
        }
        cell.setUseTintOverride(location.getInfo().isWeekend(dayTime));
        fillTemperature(isLive, dayTime, cell);
        // Click intents are only attached in interactive mode and once a provider has been set.
        if (interactive) {
            DayIntentFactory factory = cellProvider;
            if (factory != null) {
                cell.setClickIntent(factory.createPendingIntent(dayIndex, selected, location.getInfo(), time));
            }
        }
    }

    /**
     * Fills the temperature text and icon: live weather for today, and for later days a forecast
     * temperature interpolated at 15:00 local. The cell is left untouched when no interval or no
     * data exists.
     */
    private void fillTemperature(boolean isLive, long dayTime, DayCell cell) {
        Location location = this.location;
        float timeZone = location.getInfo().getTimeZone();
        MomentWeather momentWeather;
        YoNumber temperature;
        if (isLive) {
            momentWeather = location.weather.current.weather;
            temperature = momentWeather.temperature;
        } else {
            ForecastWeather forecast = location.weather.forecast;
            // GMT time of 15:00 local time of the day
            long wantedTimeMillis = DateTimeUtil.getStartOfDay(dayTime) + (long) ((15.0f - timeZone) * 3.6E06f);
            // Example for the offset above: at UTC+3 the local start of the day is shifted by (15
            // - 3) × 3.6e6 = 43,200,000 ms, which is 12:00 GMT.
            WeatherInterval interval = forecast.findForecastIntervalForGmt(wantedTimeMillis);
            if (interval == null) {
                return;
            }
            momentWeather = interval.getWeather();
            // Works on a new YoNumber so that interpolation does not change the forecast's own
            // value.
            temperature = new YoNumber();
            temperature.setValue(momentWeather.temperature.getValue());
            if (interval.next != null) {
                // Fraction of the interval already passed. Example: for an interval from 12:00 to
                // 18:00 and a wanted time of 15:00 it is 0.5.
                float positionBetweenIntervals = (float)(wantedTimeMillis - interval.getStart()) / (interval.getEnd() - interval.getStart());
                temperature.interpolate(interval.next.getWeather().temperature, positionBetweenIntervals);
            }
        }
        if (!momentWeather.have) {
            return;
        }
        // Preview mode always shows 25 in place of real data.
        if (preview) {
            temperature = new YoNumber();
            temperature.setValue(25.0f);
        }
        String temperatureString = formatTemperature(temperature, momentWeather.isExpired());
        // Expired data still shows "?" text but drops the icon.
        if (!momentWeather.have || momentWeather.isExpired()) {
            cell.setShowIcon(false);
        }
        cell.setTemperatureText(temperatureString);
        cell.iconOffset = iconPicker.pickForDayTime(momentWeather, false);
    }

    /**
     * Returns "?" for expired data, a value with an error, or NaN (NaN is also reported);
     * otherwise the value in the current unit system, followed by a degree sign unless the symbol
     * is hidden.
     */
    private String formatTemperature(YoNumber n, boolean isExpired) {
        String temperatureText;
        float value = n.getValue();
        if (isExpired || n.error != null) {
            temperatureText = "?";
        } else if (Float.isNaN(value)) {
            CrashReporter.logException(new IllegalStateException("temperature value is NaN"));
            temperatureText = "?";
        } else {
            temperatureText = UnitSystems.format("temperature", value, false);
            if (!UnitSystems.getCurrent().isTemperatureSymbolHidden()) {
                temperatureText += "°";
            }
        }
        return temperatureText;
    }

    /**
     * Sets each cell's layout, colors and highlight flags, then picks its text style and rounded
     * background.
     */
    private void fillDayCell(boolean isLive, int dayIndex, int dayCount, DayCell cell) {
        boolean isSelected = dayIndex == selectedDay && timeBarVisible;
        int layoutId = isLive ? this.layout.liveDayLayoutId : this.layout.dayLayoutId;
        int height = this.height;
        // The controller's pixel height goes into setDayIndex and this dp threshold into
        // setOffsetHours; LiveDayCell compares the two to decide whether to use smaller text.
        int offsetHours = timeBarVisible ? -1 : 75;
        int shadowColor = 0;
        boolean loaded = settings.loaded;
        cell.setLayoutId(layoutId);
        cell.setDayIndex(height);
        cell.setOffsetHours(offsetHours);
        cell.setShadowColor(shadowColor);
        cell.setUseBackgroundImage(loaded);
        int textColor = settings.textColor;
        cell.textColor = textColor;
        cell.weatherIconId = settings.locationName;
        cell.setTintColor(this.layout.color);
        // The same condition decides in applyBackground whether edge cells get rounded corners.
        boolean highlighted = settings.showLabels && ((!additionalLineVisible && showDivider) || (bottomRow && !timeBarVisible));
        cell.setHighlighted(highlighted);
        cell.setDrawDivider(this.layout.drawDivider);
        if (isLive) {
            LiveDayCell liveCell = (LiveDayCell)cell;
            liveCell.setTodayDateVisible(true);
            liveCell.setLocationVisible(timeBarVisible);
        }
        boolean isTransparent = settings.alpha <= 0.02f;
        // Opaque background: dark exactly when selected. Transparent background: dark for
        // unselected cells and for the selected live cell, light for a selected later day.
        boolean isDark = isTransparent && (!isLive || !isSelected) ? !isSelected : isSelected;
        applyTextStyle(isDark, cell);
        applyBackground(cell, dayIndex, dayCount);
    }

    /**
     * Without the time bar, or when WidgetController.enabled, the cell keeps the settings' own
     * alpha and panel color; otherwise both come from the theme.
     */
    private void applyTextStyle(boolean isDark, WidgetCell cell) {
        cell.alpha = settings.alpha;
        cell.color = settings.panelColor;
        if (!timeBarVisible || WidgetController.enabled) return;
        ThemeColors.ColorResult color = ThemeColors.computeThemeColor(settings, isDark);
        cell.alpha = color.alpha;
        cell.color = color.color;
    }

    /**
     * Rounds the outer corners of the first and last cells only when labels or the divider call
     * for it: top corners in time-bar mode, bottom corners in the bottom row, and both otherwise.
     */
    private void applyBackground(DayCell cell, int dayIndex, int dayCount) {
        int backgroundResId;
        int normalBackground = R.drawable.widget_rect_background;
        boolean selectable = settings.showLabels && ((!additionalLineVisible && showDivider) || (bottomRow && !timeBarVisible));
        if (!selectable) {
            backgroundResId = normalBackground;
        } else if (dayIndex == 0) {
            int topRounded = R.drawable.widget_rect_background_left_top_rounded;
            int bottomRounded = R.drawable.widget_rect_background_left_bottom_rounded;
            int leftRounded = R.drawable.widget_rect_background_left_rounded;
            backgroundResId = timeBarVisible ? topRounded : (bottomRow ? bottomRounded : leftRounded);
        } else if (dayIndex == dayCount - 1 && !centered) {
            if (timeBarVisible) {
                backgroundResId = R.drawable.widget_rect_background_right_top_rounded;
            } else if (bottomRow) {
                backgroundResId = R.drawable.widget_rect_background_right_bottom_rounded;
            } else {
                backgroundResId = R.drawable.widget_rect_background_right_rounded;
            }
        } else if (dayIndex == dayCount - 1 && centered) {
            if (timeBarVisible) {
                backgroundResId = R.drawable.widget_rect_background_right_top_rounded;
            } else {
                backgroundResId = R.drawable.widget_rect_background_right_rounded;
            }
        } else {
            backgroundResId = normalBackground;
        }
        cell.backgroundResource = backgroundResId;
    }

    /**
     * Returns false and keeps the current layout when the size is unchanged. Otherwise it derives
     * the effective size and the time-bar and extra-line flags. Example, with the 4dp and 6dp
     * paddings: 220dp height → 216dp ≥ 115 shows the bar, 214dp > 212 shows the line, and the
     * effective height becomes 220 - 4 - 6 = 210dp.
     */
    public boolean setSize(int width, int height) {
        if (requestedWidth == width && requestedHeight == height) {
            return false;
        }
        requestedWidth = width;
        requestedHeight = height;
        this.width = width;
        this.height = height;
        // From API 31, twice the system widget corner radius is taken off the width.
        if (Build.VERSION.SDK_INT >= 31 && width > 0) {
            int padding = context.getResources().getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius);
            this.width -= padding * 2;
        }
        timeBarVisible = fitsTimeRow(this.height - computeCellPadding(true, false));
        additionalLineVisible = hasExtraSpace(this.height - computeCellPadding(true, true));
        // Both paddings are only subtracted when the time bar shows; the extra line cannot show
        // without it.
        if (timeBarVisible) {
            this.height -= computeCellPadding(true, false);
            if (additionalLineVisible) {
                this.height -= computeCellPadding(true, true);
            }
        }
        Logger.infoFormat(tag, "setSize: widthDp=%d, heightDp=%d, timeRowVisible=%b, myIsAdditionalSectionVisible=%b", DisplayUtils.pxToDp(context, width), DisplayUtils.pxToDp(context, height), Boolean.valueOf(timeBarVisible), Boolean.valueOf(additionalLineVisible));
        return true;
    }

    public int getMinHeight() {
        return DisplayUtils.dpToPx(context, 78);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setFooter(RemoteViewsUpdater remoteViewsUpdater) {
        footer = remoteViewsUpdater;
        // The footer is also passed to ForecastBuilder, so time-bar cells share the same updater.
        forecastModel.setListener(footer);
    }

    public RemoteViews buildRemoteViews() {
        return buildRows().createRemoteViews();
    }

    public boolean isTimeRowVisible() {
        return timeBarVisible;
    }


    public void setInteractionEnabled(boolean enabled) {
        interactive = enabled;
        logFormat("setInteractionEnabled: %b", Boolean.valueOf(enabled));
    }

    public void setSelectedDay(int selectedDay) {
        logFormat("setSelectedDay: %d", Integer.valueOf(selectedDay));
        this.selectedDay = selectedDay;
    }

    public void setWidgetData(TimeIntentFactory widgetData) {
        this.widgetData = widgetData;
        forecastModel.setTemperatureListener(widgetData);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        // Centered mode is also forwarded to ForecastBuilder as its time-bar flag, which
        // updateLayout reads when reserving the button width.
        forecastModel.setTimeBarVisible(centered);
    }

    private void logFormat(String s, Object... params) {
        Logger.debugFormat(tag, s, params);
    }

    public void setSettings(WidgetSettings settings) {
        this.settings = settings;
    }

    /**
     * Drops every listener attached to the updater signal.
     */
    public void refresh() {
        updater.removeAll();
    }
}
