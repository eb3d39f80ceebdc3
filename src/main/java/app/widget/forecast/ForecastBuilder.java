/*
 * Fills a ForecastContainer with the hourly time-bar cells for one location. Callers set the
 * settings, layout params, container and optional listeners, then call build. build reads the
 * moment's local time and runs updateParams to compute the cell count, the first cell time and the
 * TimeValue list. It then adds an optional ConfigCell and one InfoCell per hour, each styled and
 * given a time label, temperature, icon and possibly a click intent. Every fill step reads the
 * cells list, nowCellIndex and currentCellIndex set by updateParams.
 */
package app.widget.forecast;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.time.Moment;

import log.Logger;
import app.theme.ThemeColors;
import app.time.DateTimeUtil;
import app.time.TimeFormat;
import app.time.TimeFormats;
import app.widget4.RemoteViewsUpdater;
import app.widget4.TimeIntentFactory;
import astro.riseset.SolarTracker;
import notification.CellTimeHelper;
import units.UnitSystems;
import app.util3.Utils;
import widget.icon.WidgetIconHelper;
import yo.app.R;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.ui.WeatherIconPicker;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import widget.WidgetConfig.ThemeMode;
import widget.WidgetController;

public class ForecastBuilder {
	private WidgetSettings settings;
	private final Moment moment;
	private final Location location;
	private long currentTime;
	private TimeIntentFactory temperatureListener;
	private int currentCellIndex;
	private int cellCount;
	private int nowCellIndex;
	private long firstCellTime;
	private WeatherIconPicker iconPicker;
	private RemoteViewsUpdater listener;
	private int baseCellId;
	private final SolarTracker sunCalc;
	private LayoutConfig params;
	private boolean timeBarVisible;
	private Insets2 cellLayout;
	private CellCalculator cellCalculator = new CellCalculator();
	private boolean forecastLoaded = false;
	private List<TimeValue> cells;
	private IntervalFinder intervalFinder = new IntervalFinder();
	private boolean nightMode;
	private boolean darkTheme;
	private ForecastContainer container;

	public ForecastBuilder(Moment m, Location loc) {
		this.moment = m;
		this.location = loc;
		this.iconPicker = new WeatherIconPicker();
		this.sunCalc = new SolarTracker();
		ForecastBuilder self = this;
		intervalFinder.setProvider((start, end) -> self.findForecastIntervals(start, end));
	}

	/**
	 * This must run before any cell is filled. It rebuilds cellCount, firstCellTime, the cells
	 * list and both index fields from the clock and the layout produced by CellCalculator.
	 */
	private void updateParams() {
		this.cellCount = 0;
		this.firstCellTime = 0;
		long nowAtTimezone = DateTimeUtil.nowAtOffset(this.location.getInfo().getTimeZone());
		this.cellCalculator.noonHour = this.getNoonHour();
		this.cellCalculator.setUseCachedDay(this.moment.isInCachedDay());
		this.cellCalculator.setMaxCellCount(this.params.maxCellCount);
		// Rounding gives 24 for times after 23:30, so 24 is clamped to 23 to keep the hour in
		// 0–23.
		int currentHour = Math.round(DateTimeUtil.getFractionalHours(nowAtTimezone));
		if (currentHour == 24) {
			currentHour = 23;
		}
		cellCalculator.setCurrentHour(currentHour);
		this.cellLayout = cellCalculator.build();
		if (Logger.debugEnabled) {
			Logger.log("ForecastTimeViewController", "updateParams: maxCellCount=%d, cellCount=%d",
				cellCalculator.maxCellCount(),
				cellLayout.getLeft());
		}
		Utils.failIfFalse(cellLayout.getLeft() <= this.params.maxCellCount, "Cell count can't be grater than max");
		this.cellCount = cellLayout.getLeft();
		// The Insets2 result carries the cell count in left, the hour interval in top and the
		// first cell's time in right.
		int interval = cellLayout.getTop();
		this.firstCellTime = cellLayout.getRight();
		// A zero interval would make the nowCellIndex division below meaningless, so it is
		// rejected here.
		Utils.failIfTrue(interval == 0, "Not initilized");
		this.cells = new ArrayList<>(this.cellCount);
		for (int i = 0; i < this.cellCount; i++) {
			cells.add(new TimeValue(this.computeCellTime(i)));
		}
		this.nowCellIndex = -1;
		// In the cached day the now cell is index 0 before noon. From noon on it is the number of
		// whole intervals since noon: 15:30 with a 2-hour interval gives (15.5-12)/2 = 1.
		if (this.moment.isInCachedDay()) {
			long currentTime = DateTimeUtil.nowAtOffset(this.moment.getTimeZone());
			int localHour = DateTimeUtil.getHourOfDay(currentTime);
			nowCellIndex = 0;
			if (localHour >= getNoonHour()) {
				this.nowCellIndex = (int) ((DateTimeUtil.getFractionalHours(currentTime) - getNoonHour()) / interval);
			}
		}
		this.currentCellIndex = -1;

		// currentCellIndex marks a chosen time. It stays -1 for a live moment and for a moment
		// that has a day part.
		if (this.moment.dayPart == null && !this.moment.isLive()) {
			this.currentCellIndex = computeCellIndex(DateTimeUtil.getFractionalHours(currentTime));
		}
	}

	/**
	 * Colour precedence: first the theme colour, then the raw settings background when
	 * WidgetController.enabled is set, then a fixed colour at 0.8 alpha for a highlighted cell.
	 */
	private void applyHighlight(boolean highlighted, WidgetCell cell) {
		ThemeColors.ColorResult themeColor = ThemeColors.computeThemeColor(settings, darkTheme);
		cell.alpha = themeColor.alpha;
		cell.color = themeColor.color;
		if (WidgetController.enabled) {
			WidgetSettings s = this.settings;
			cell.alpha = s.alpha;
			cell.color = s.backgroundColor;
		}
		if (highlighted) {
			cell.alpha = 0.8F;
			cell.color = 0x00117EB1;
		}
	}

	private void applyCellSunState(InfoCell cell, int cellIndex) {
		long cellTime = 0;
		// Cells at or before the now cell pass 0 as their time. Later cells pass their local time,
		// and the last cell gets a further 23.983334 hours added.
		if (cellIndex > this.nowCellIndex) {
			cellTime = cells.get(cellIndex).timeMillis;
			cellTime = DateTimeUtil.toLocal(cellTime, this.location.getInfo().getTimeZone());
			if (cellIndex == this.cellCount - 1) {
				cellTime = DateTimeUtil.addHours(cellTime, 23.983334F);
			}
		}
		// A cell counts as highlighted when it is the chosen cell, or when it is the now cell and
		// no cell is chosen.
		boolean highlighted = (cellIndex == this.nowCellIndex && this.currentCellIndex == -1) || cellIndex == this.currentCellIndex;
		if (this.temperatureListener != null) {
			cell.clickIntent = this.temperatureListener.createPendingIntent(cellIndex, highlighted, this.location.getInfo(), cellTime);
		}
	}

	private void applyCellStyle(int index, InfoCell cell) {
		cell.useBackgroundImage = this.params.useBackgroundImage;
		// Only a chosen cell that lies after the now cell gets the highlight background.
		boolean highlighted = (index > this.nowCellIndex && this.currentCellIndex == index);
		applyHighlight(highlighted, cell);
		cell.dynamicBackground = highlighted;
		int resId = R.drawable.widget_rect_background;
		// With rounded corners (showLabels), the first cell rounds its bottom-left corner unless
		// the config cell sits before it. The last cell rounds its bottom-right corner.
		if (settings.showLabels && index == 0 && !this.timeBarVisible) {
			resId = R.drawable.widget_rect_background_left_bottom_rounded;
		} else if (settings.showLabels && index == this.cellCount - 1) {
			resId = R.drawable.widget_rect_background_right_bottom_rounded;
		}
		cell.imageResource = resId;
		cell.setLayoutId(this.params.timeLayoutId);
		WidgetSettings s = this.settings;
		boolean plain = s.theme == ThemeMode.THEME_DEVICE;
		if (plain) {
			cell.timeAccent = (this.nowCellIndex == index);
		}
		if (!plain) {
			int accentColor = s.textColor;
			cell.textColor2 = accentColor;
			float alpha = ThemeColors.computeThemeColor(settings, darkTheme).alpha;
			// the more transparent the background, the more opaque the time text
			int shade = alpha <= 0.4F ? Math.round(Math.min(1.0F -alpha, 0.9F) * 255.0F) : 128;
			// The shade replaces the alpha byte of the text colour. Background alpha 0.2 gives
			// 0.8*255 = 204, alpha 0.05 is capped at 0.9*255 = 230, and any alpha above 0.4 gives
			// 128.
			cell.timeColor = (accentColor & 0x00FFFFFF) | (shade << 24);
		}
		cell.iconName = s.locationName;
	}

	/**
	 * The dark-theme colour and alpha set here are overwritten by applyHighlight, which works from
	 * the darkTheme field and the enabled flag.
	 */
	private void applyRowStyle(WidgetCell cell) {
		WidgetSettings s = this.settings;
		if (s.showLabels) {
			cell.backgroundResource = R.drawable.widget_rect_background_left_bottom_rounded;
		} else {
			cell.backgroundResource = R.drawable.widget_rect_background;
		}
		cell.setUseBackgroundImage(s.loaded);
		ThemeColors.ColorResult themeColor = ThemeColors.computeThemeColor(settings, true);
		cell.alpha = themeColor.alpha;
		cell.color = themeColor.color;
		applyHighlight(false, cell);
	}

	private int convertDayTime(String dayTime, boolean isNight) {
		if (dayTime == null) {
			return -1;
		}
		return iconPicker.convertForDayTime(dayTime, isNight);
	}

	/**
	 * Formats a fractional local hour. In 24-hour mode, 24.0 becomes "24:00". In 12-hour mode, a
	 * whole hour shows the hour text with the AM/PM marker before noon and with ":00" appended
	 * from noon on. Any other time uses the formatter's output.
	 */
	private String formatTime(float hours) {

		TimeFormat tf = TimeFormats.getDefault();
		long timeMs = DateTimeUtil.addHours(DateTimeUtil.getTimezoneOffsetHours(), hours);
		String timeText = tf.formatTime(timeMs, false, true);

		if (tf.is24Hour()) {
			if (hours == 24.0) {
				return "24:00";
			}
		}
		else {
			int localHour = DateTimeUtil.getHourOfDay(timeMs);
			if (hours % 1.0F == 0.0F) {
				timeText = tf.getHourText(timeMs);
				boolean am = localHour < 12;
				if (am) {
					return timeText + " " + tf.getAmPm(timeMs);
				}

				return timeText + ":00";
			}
		}
		return timeText;
	}

	private String formatTemperature(float f) {
		String text = UnitSystems.format("temperature", f, false);
		if (!UnitSystems.getCurrent().isMetric()) {
			return text += "°";
		}

		return text;
	}

	/**
	 * Turns the hour from CellTimeHelper into UTC millis on the current day. The hour is added to
	 * local midnight, except that the last cell is fixed at 23.99 so it stays inside the day, and
	 * the result is then shifted by the zone offset.
	 */
	private long computeCellTime(int cellIndex) {
		float timeZone = this.location.getInfo().getTimeZone();
		long midnightMs = DateTimeUtil.floorToDay(this.currentTime);
		long utcTimeMs = 0;
		Insets2 inset2 = cellLayout;
		boolean isCachedDay = moment.isInCachedDay();
		LocationInfo info = location.getInfo();
		float hours = CellTimeHelper.computeHour(cellIndex, inset2, isCachedDay, info);
		float localHours;
		if (cellIndex == this.cellCount - 1) {
			localHours = 23.99F;
		}
		else {
			localHours = hours;
		}

		utcTimeMs = DateTimeUtil.toUtc(DateTimeUtil.addHours(midnightMs, localHours), timeZone);
		return utcTimeMs;
	}

	/**
	 * Times from 23.983334 hours on map to the last cell. Outside the cached day the hour is
	 * scaled over the whole day: 12.0 with 9 cells gives 12/24*8 = 4. In the cached day, a time
	 * before a first cell time that is at or before noon maps to 0. Other times are spread
	 * linearly from the first cell time to 24 over the cells after the now cell (afternoon) or
	 * after cell 0 (morning).
	 */
	private int computeCellIndex(float fractionalHours) {
		if (fractionalHours >= 23.983334F) {
			return this.cellCount - 1;
		}

		if (!this.moment.isInCachedDay()) {
			return (int) (fractionalHours / 24.0F * (this.cellCount - 1));
		}

		if (fractionalHours < this.firstCellTime && this.firstCellTime <= getNoonHour()) {
			return 0;
		}

		float firstTime = this.firstCellTime;
		float progress = (fractionalHours - firstTime) / (24.0F - firstTime);
		int startIndex;
		if (fractionalHours > this.getNoonHour()) {
			startIndex = nowCellIndex + 1;
		}
		else {
			startIndex = 1;
		}

		int endIndex = cells.size() - 1;
		int i = (int) ((endIndex - startIndex) * progress);
		i += startIndex;
		return i;
	}

	private String formatCellTemperature(int index) {
		float temp = Float.NaN;
		// In the cached day the now cell shows the current temperature unless that reading is
		// expired, and later cells look up the forecast at their cell time. On other days every
		// cell uses the forecast. Cells before the now cell get null.
		if (this.moment.isInCachedDay() && index == this.nowCellIndex) {
			MomentWeather weather = location.weather.current.weather;
			float v = weather.temperature.getValue();
			if (!weather.isExpired()) {
				temp = v;
			}
		} else if (!this.moment.isInCachedDay() || index >= this.nowCellIndex) {
			temp = this.location.weather.forecast.findTemperatureForGmt(cells.get(index).timeMillis);
		}

		if (Float.isNaN(temp)) {
			return null;
		}
		if (this.forecastLoaded) {
			return "+25";
		}
		return formatTemperature(temp);
	}

	private CharSequence formatCellTime(int index) {
		// Cells before the now cell are blank and the now cell shows a dot. All other cells show
		// their local hour and minute.
		if (index < this.nowCellIndex && index > 0) {
			return "";
		}
		if (index == this.nowCellIndex) {
			return "●";
		}
		if (index == 0 && index < this.nowCellIndex) {
			return "";
		}
		long time = cells.get(index).timeMillis;
		time = DateTimeUtil.toLocal(time, this.location.getInfo().getTimeZone());
		TimeFormat tf = TimeFormats.getDefault();

		long hour = DateTimeUtil.getHourOfDay(time);
		// When the last cell falls in hour 23, 24-hour mode shows "24:00". Otherwise the time is
		// rounded to the hour and one hour is added before formatting.
		if (index == this.cellCount - 1 && hour == 23) {
			if (tf.is24Hour()) {
				return "24:00";
			}
			time = DateTimeUtil.roundToHour(time) + 3600000L;
		}
		return tf.formatHourMinute(time);
	}

	/**
	 * A cell counts as night when the sun's altitude at the cell time is below the horizon at the
	 * location.
	 */
	private boolean isCellNight(int index) {
		LocationInfo info = this.location.getInfo();
		this.sunCalc.setTime(this.cells.get(index).timeMillis);
		return (this.sunCalc.horizontalPosition(info.getEarthPosition()).angHeight < 0.0);
	}

	private void applyPrecipitation(int index, InfoCell cell) {
		cell.timeText = this.formatCellTime(index);
		if (index <= this.nowCellIndex) return;

		// The last cell and cells up to the now cell keep their nominal time label.
		if (index != this.cellCount - 1) {
			TimeValue time = this.cells.get(index);
			long cellTime = time.timeMillis;
			WeatherInterval interval = this.findInterval(index);
			if (interval == null) {
				return;
			}

			MomentWeather weather = interval.getWeather();
			boolean rain = weather.sky.precipitation.isRain() || weather.sky.precipitation.isHail();
			if (!rain) {
				return;
			}
			long intervalTime = interval.getStart();

			// When a rain or hail interval starts after the cell's time, the cell's TimeValue
			// moves to that start and the label shows it. The temperature lookup that follows in
			// fillCell then uses the moved time.
			if (intervalTime <= cellTime) {
				return;
			}

			time.timeMillis = intervalTime;
			float hours = DateTimeUtil.getFractionalHours(DateTimeUtil.toLocal(intervalTime, this.location.getInfo().getTimeZone()));
			cell.timeText = formatTime(hours);
		}
	}

	private void applyWeatherIcon(InfoCell cell, int index) {
		boolean live = index == this.nowCellIndex;
		if (index < this.nowCellIndex) {
			return;
		}
		boolean night = this.isCellNight(index);
		String dayTimeIconId;
		// The now cell of the cached day takes its icon from the current weather, and other cells
		// take it from their forecast interval. A missing interval or icon id leaves the icon
		// unset.
		if (this.moment.isInCachedDay() && live) {
			dayTimeIconId = this.iconPicker.pickWeatherId(this.location.weather.current.weather);
		}
		else {
			WeatherInterval interval = this.findInterval(index);
			if (interval == null) {
				return;
			}

			dayTimeIconId = this.iconPicker.pickWeatherId(interval.getWeather());
		}

		if (dayTimeIconId == null) return;

		int iconLevel = convertDayTime(dayTimeIconId, night);
		cell.iconLevel = baseCellId + iconLevel;
	}

	private void fillCell(int cellIndex, InfoCell cell) {
		if (cellIndex < this.nowCellIndex) {
			return;
		}

		applyPrecipitation(cellIndex, cell);
		cell.text = formatCellTemperature(cellIndex);
		applyWeatherIcon(cell, cellIndex);
	}

	/**
	 * Sets the icon base and currentTime first, because updateParams and computeCellTime read
	 * them. Cells are appended to the container, which is not cleared here.
	 */
	public void build() {
		this.baseCellId = WidgetIconHelper.instance.getIconRes();
		this.currentTime = this.moment.getCurrentLocalTime();
		this.updateParams();
		if (this.timeBarVisible) {
			ConfigCell configCell = new ConfigCell();
			configCell.setHidden(settings.theme == ThemeMode.THEME_DEVICE);
			applyRowStyle(configCell);
			configCell.setListener(this.listener);
			this.container.addTimeBarCell(configCell);
		}
		int count = this.cellCount;
		for (int i = 0; i < count; i++) {
			InfoCell cell = new InfoCell();
			cell.plain = (settings.theme == ThemeMode.THEME_DEVICE);
			applyCellStyle(i, cell);
			this.fillCell(i, cell);
			// Click intents are attached only in night mode, and only from the now cell onward.
			if (i >= this.nowCellIndex && this.nightMode) {
				applyCellSunState(cell, i);
			}
			this.container.addTimeBarCell(cell);
		}
	}

	private int getNoonHour() {
		return 12;
	}

	private List findForecastIntervals(Long start, Long endTime) {
		return this.location.weather.forecast.findForecastIntervals(start, endTime);
	}

	private WeatherInterval findInterval(int index) {
		return intervalFinder.find(cells, index);
	}
	public void setParams(LayoutConfig config) {
		this.params = config;
	}

	public boolean isTimeBarVisible() {
		return this.timeBarVisible;
	}

	public void setContainer(ForecastContainer container) {
		this.container = container;
	}

	public void setListener(RemoteViewsUpdater updater) {
		this.listener = updater;
	}

	public void setNightMode(boolean b) {
		this.nightMode = b;
	}

	public void setDarkTheme(boolean darkTheme) {
		this.darkTheme = darkTheme;
	}

	public void setTimeBarVisible(boolean value) {
		this.timeBarVisible = value;
	}

	public void setTemperatureListener(TimeIntentFactory factory) {
		this.temperatureListener = factory;
	}

	public void setSettings(WidgetSettings settings) {
		this.settings = settings;
	}
}
