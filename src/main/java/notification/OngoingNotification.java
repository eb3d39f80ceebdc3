/*
 * Builds the views and texts of a persistent weather notification for one location, taken from
 * forecastState's location, moment and forecast models. The constructor sets up a
 * ForecastViewFactory with a cell config, a screen-derived width and two tap-intent factories for
 * forecast cells. updateNotification puts a compact view from createStandardViews into a
 * NotificationCompat.Builder. When expanded, it also puts the factory's forecast views, with the
 * current-weather block added by addWeatherSection. bindViews fills that block: icon,
 * precipitation, wind, title, feels-like, temperature and an optional location-permission row.
 * Distinct request codes keep the PendingIntents of different targets and cells apart.
 */
package notification;

import app.core.AppHost;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.widget4.DayIntentFactory;
import app.widget4.TimeIntentFactory;

import app.landscape.LaunchIntents;

import units.Units;

import app.util2.TextUtils2;

import app.util4.ContextKt;
import app.util4.DisplayUtils;
import app.util4.PendingIntentKt;

import app.util3.ScreenSize;

import app.widget5.RemoteViewLayouts;

import app.store.StoreLauncher;

import app.time.DateTimeUtil;

import app.notify.NotificationTheme;

import alarm.NotificationOptions;

import units.UnitConverter;
import units.UnitSystem;
import units.UnitSystems;

import app.core2.AppContext;
import app.core2.Config;

import i18n.Strings;

import log.Logger;
import app.download.NetworkMonitor;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.SkyDescriptionLocale;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.icon.WeatherIcon;
import yo.lib.mp.model.weather.part.Precipitation;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;

public class OngoingNotification {

	/**
	 * Supplies the location, moment weather and forecast model that every view and intent here
	 * reads.
	 */
	protected NotificationLocationModel forecastState;
	private ForecastViewFactory viewFactory;
	/**
	 * Read by bindViews below API 31 to show the configure button; addWeatherSection sets it only
	 * for the duration of its own bind.
	 */
	private boolean configureVisible;
	/**
	 * Chooses between the forecast big view and a plain copy of the standard view in
	 * updateNotification; set through setExpanded before updating.
	 */
	private boolean expanded;
	/**
	 * Built once from NotificationOptions.theme, so a theme change only shows up in a newly
	 * constructed instance.
	 */
	private final NotificationTheme colorScheme;
	private final OngoingNotificationService service;

	public OngoingNotification(OngoingNotificationService notificationService, NotificationLocationModel forecastState) {
		this.service = notificationService;
		this.forecastState = forecastState;
		colorScheme = NotificationTheme.create(NotificationOptions.theme);

		DayIntentFactory dayIntentFactory = new DayIntentFactory() {
			@Override
			public PendingIntent createPendingIntent(int i, boolean defined, LocationInfo info, long millis) {
				// A defined cell opens the store for free licenses and otherwise opens the app at
				// that day; an undefined cell instead sends an in-package broadcast carrying
				// location, item id and date.
				if (defined) {
					return isFreeLicense() ? createStoreIntent(service) : createForecastIntent(millis, getItemRequestCode(i));
				}
				Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
				intent.setPackage(service.getPackageName());
				intent.putExtra("locationId", OngoingNotification.this.forecastState.getLocation().getId());
				intent.putExtra("extra_item_id", i);
				intent.putExtra("date", DateTimeUtil.formatDate(millis));
				// With FLAG_UPDATE_CURRENT a reused request code replaces the extras of an earlier
				// intent.
				return PendingIntentKt.getBroadcastPendingIntent(service, getItemRequestCode(i), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			public PendingIntent createStoreIntent(Context context) {
				Intent intent = StoreLauncher.getStoreIntent(context, 2);
				// Fixed request code 31, so every store cell shares a single PendingIntent.
				return PendingIntentKt.getActivityPendingIntent(context, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		};
		// Time cells open the app at that moment, using slot request codes that are separate from
		// the day-cell item codes.
		TimeIntentFactory timeIntentFactory = (i, defined, info, millis) -> createItemIntent(i, defined, info, millis);
		ForecastViewConfig config = buildCellConfig();

		this.viewFactory = new ForecastViewFactory(notificationService, forecastState.getLocation(), forecastState.getForecastModel(), config, dayIntentFactory, timeIntentFactory);
		viewFactory.setFreeLicense(isFreeLicense());
		// Available width example: 400dp on a large screen becomes round(400 × 0.55) = 220dp, is
		// converted to pixels, and on API 31+ loses 2 × 48dp more.
		int width = ScreenSize.getWidthDp(notificationService);
		boolean landscape = notificationService.getResources().getBoolean(R.bool.large_screen);
		if (landscape) {
			width = Math.round(width * .55f);
		}
		int cellWidth = DisplayUtils.dpToPx(notificationService, width);
		if (Build.VERSION.SDK_INT >= 31) {
			cellWidth -= DisplayUtils.dpToPx(notificationService, 48) * 2;
		}
		viewFactory.setAvailableWidth(cellWidth);
		// With at most 8 cells, indices 0 to 7 give item codes 1 to 8 and slot codes 20 to 27,
		// which stay clear of the fixed codes 30, 31, 32 and 42.
		viewFactory.setMaxItemCount(8);
	}

	private PendingIntent createLocationPermissionIntent() {
		Intent intent = LaunchIntents.create(service);
		// The custom action lets the launched activity tell a permission request apart from a
		// plain launch that uses the same request code.
		intent.setAction("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION");
		return PendingIntentKt.getActivityPendingIntent(service, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createMainIntent() {
		Intent intent = LaunchIntents.create(service);
		return PendingIntentKt.getActivityPendingIntent(service, 32, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createForecastIntent(long millis, int requestCode) {
		String locationId = forecastState.getLocation().getId();
		String dayKey = DateTimeUtil.formatDate(millis);
		// The day key is passed and the time argument is null, so the app opens on a day rather
		// than at a moment.
		Intent intent = LaunchIntents.createForLocation(service, locationId, dayKey, null);
		return PendingIntentKt.getActivityPendingIntent(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createUpdateIntent() {
		Intent intent = new Intent("yo.notification.UPDATE");
		intent.setPackage(service.getPackageName());
		// Broadcast sent by the refresh image in the permission row.
		return PendingIntentKt.getBroadcastPendingIntent(service, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private ForecastViewConfig buildCellConfig() {
		ForecastViewConfig config = new ForecastViewConfig();
		config.isNotification = true;
		config.timeCellLayoutId = R.layout.forecast_notification_time_cell;
		config.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
		config.dayCellLayoutId = R.layout.forecast_day_cell_layout;
		config.showLocationName = false;
		config.layoutId = R.layout.forecast_notification_layout;
		config.largeIcons = true;
		// ORing in 0xFF000000 forces the base color to full opacity whatever alpha the constant
		// carries.
		config.baseColor = ForecastViewFactory.BASE_COLOR | 0xFF000000;

		config.iconStyle = "color";
		String theme = NotificationOptions.theme;
		NotificationTheme notificationTheme = NotificationTheme.create(theme);
		config.backgroundColor = notificationTheme.backgroundColor;
		config.accentColor = notificationTheme.accentColor;
		// Every theme gets the same label color; only "night" differs, switching icons to the
		// bright style.
		switch (theme) {
			case "default":
				config.labelColor = -10122588;
				break;
			case "day":
				config.labelColor = -10122588;
				break;
			case "night":
				config.labelColor = -10122588;
				config.iconStyle = "colorBright";
				break;
			default:
				config.labelColor = -10122588;
				break;
		}
		return config;
	}

	/*
	   @return true - if the home location relies on geo location and the background location
	   permission is not granted yet, otherwise false
	 */
	private boolean needsLocationPermission() {
		boolean logEnabled = Config.logEnabled;
		LocationManager locationManager = AppHost.getInstance().getModel().getLocationManager();
		String locationId = forecastState.getLocation().getId();
		// The background-location permission is only checked on API 30 and above; older versions
		// always return false.
		if (Build.VERSION.SDK_INT < 30) {
			return false;
		}
		int checkSelfPermission = ContextCompat.checkSelfPermission(service, "android.permission.ACCESS_BACKGROUND_LOCATION");
		//if we already have permission just return
		if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		//only the home location needs it, when geo location is on or no fixed home is defined
		if (!"#home".equals(locationId) || !(locationManager.isGeoLocationEnabled() || !locationManager.isFixedHomeDefined())) {
			return false;
		}
		return true;
	}

	private boolean isFreeLicense() {
		return YoModel.INSTANCE.getLicenseManager().isFree();
	}

	private PendingIntent createItemIntent(int i, boolean defined, LocationInfo info, long millis) {
		// The moment is passed both as the launch time and again as a "time" extra through
		// addLocationExtras.
		String time = DateTimeUtil.formatDateTime(millis);
		String locationId = forecastState.getLocation().getId();
		Intent intent = LaunchIntents.createForLocation(service, locationId, null, time);
		addLocationExtras(intent, info, millis);
		return PendingIntentKt.getActivityPendingIntent(service, getSlotRequestCode(i), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void addWeatherSection(RemoteViews remoteViews) {
		// on API >= 31 the forecast row gets a top margin
		if (Build.VERSION.SDK_INT >= 31) {
			remoteViews.setViewLayoutMarginDimen(R.id.forecast_row1, 1, R.dimen.base_content_margin);
		}
		RemoteViews notificationViews = new RemoteViews(service.getPackageName(), R.layout.notification_layout);

		// Setting the flag before bindViews and clearing it afterwards shows the configure button
		// only inside the expanded view, so later standard views built by createStandardViews hide
		// it.
		setConfigureVisible(true);
		bindViews(notificationViews);
		// Clearing the container first stops repeated updates from stacking copies of the weather
		// block.
		remoteViews.removeAllViews(R.id.current_weather_section);
		remoteViews.addView(R.id.current_weather_section, notificationViews);
		setConfigureVisible(false);
	}

	public void updateNotification(NotificationCompat.Builder builder) {
		int installVersionCode = GeneralOptions.INSTANCE.getInstallVersionCode();
		// Called again for the collapsed big view, so each slot gets its own RemoteViews instance.
		builder.setContent(createStandardViews());
		builder.setSmallIcon(getSmallIconResId());
		if (this.expanded) {
			RemoteViews remoteViews = this.viewFactory.createRemoteViews();
			addWeatherSection(remoteViews);
			builder.setCustomBigContentView(remoteViews);
		} else {
			builder.setCustomBigContentView(createStandardViews());
		}

		MomentWeather weather = this.forecastState.getMomentModel().weather;
		Location location = this.forecastState.getLocation();
		String title;
		if (location.getId() != null) {
			title = location.getInfo().formatTitle();
		} else {
			title = "";
		}
		// Valid weather builds the text as "Wind <wind> <feels-like> <title>": feels-like is
		// prefixed first, then wind goes in front of it.
		if (weather.have && !weather.isExpired()) {
			String wind = this.formatWind(weather);

			if (weather.feelsLikeTemperature.isProvided()) {
				title = WeatherUtil.formatFeelsLike(weather) + " " + title;
			}
			if (wind != null) {
				title = Strings.get("Wind") + " " + wind + " " + title;
			}
		}
		// Without current, unexpired weather the title is just "?".
		String contentTitle = weather.have && !weather.isExpired() ? SkyDescriptionLocale.get(weather.sky.description.value) : "?";
		PendingIntent createMainIntent = createMainIntent();
		// A needed permission replaces both texts and sends the tap to the permission flow instead
		// of the main screen.
		if (this.needsLocationPermission()) {
			contentTitle = Strings.get("Tap to setup");
			title = Strings.get("Location permission required");
			createMainIntent = createLocationPermissionIntent();
		}
		//only for installs from version code 783 on, and not for the Huawei store
		if (installVersionCode >= 783 && YoModel.store != Store.HUAWEI) {
			builder.setContentTitle(contentTitle);
			builder.setContentText(title);
			builder.setContentIntent(createMainIntent);
		}
	}

	public RemoteViews createStandardViews() {
		RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews notificationViews = new RemoteViews(this.service.getPackageName(), R.layout.notification_layout);
		bindViews(notificationViews);

		remoteViews.removeAllViews(R.id.notification_container);
		remoteViews.addView(R.id.notification_container, notificationViews);
		return remoteViews;
	}

	protected String getTemperatureIconName() {
		MomentModel momentModel = forecastState.getMomentModel();
		MomentWeather weather = momentModel.weather;

		// The value is treated as being in the units of the "cwf" system and converted to the
		// current system's temperature unit.
		float value = weather.temperature.getValue();
		UnitSystem unitSystemMetric = UnitSystems.getById("cwf");
		String newUnit = UnitSystems.getCurrent().getUnit("temperature");
		String oldUnit = unitSystemMetric.getUnit("temperature");
		value = UnitConverter.INSTANCE.convert(oldUnit, newUnit, value);

		if (weather.isExpired()) {
			// Expired weather forces NaN, which selects the transparent icon; a NaN reading does
			// the same.
			value = Float.NaN;
			Logger.log("OngoingNotification.weather.isExpired, temperature hidden. updateTime.local=" + DateTimeUtil.formatDateTime(
					DateTimeUtil.toLocal(weather.updateTime.value, momentModel.location.getInfo().getTimeZone())));
		}
		String str = "ic_yowindow_transparent";
		if (!Float.isNaN(value)) {
			// Clamps to the range -60 to 130, e.g. 150 → 130 and -75 → -60.
			float f = 130.0f;
			if (value >= 0.0f) {
				if (value <= 130.0f) {
					f = value;
				}
			} else {
				f = -60.0f;
				if (value >= -60.0f) {
					f = value;
				}
			}
			// Examples: 21.6 → "t22"; -3.4 → "t_3"; -0.4 rounds to 0 → "t0".
			int k = Math.round(f);
			if (k >= 0) {
				str = "t" + Integer.toString(k);
			} else {
				str = "t_" + Integer.toString(Math.abs(k));
			}
		}
		return str;
	}

	/**
	 *
	 * @param weather weather
	 * @return - formatted string showing values of wind speed, or null when the speed is unknown
	 */
	protected String formatWind(MomentWeather weather) {
		Wind wind = weather.wind;
		float value = wind.speed.getValue();
		// An unknown speed returns null; callers treat that as no wind text.
		if (Float.isNaN(value)) {
			return null;
		}
		float f = Math.abs(value);
		String format = UnitSystems.format("wind_speed", f, false);

		// Gusts are shown only if known and more than 0.01 away from the speed, e.g. speed 5 with
		// gusts 9 gives "5-9" before the unit postfix.
		float gusts = Math.abs(wind.gustsSpeed.getValue());
		if (!Float.isNaN(gusts) && Math.abs(Math.abs(f) - Math.abs(gusts)) > .01) {
			String format2 = UnitSystems.format("wind_speed", gusts, false);
			format = format + "-" + format2;
		}
		String unit = UnitSystems.getCurrent().getUnit("wind_speed");
		String postfix = Units.getPostfix(unit);
		StringBuilder sb = new StringBuilder();
		sb.append(format);
		sb.append(" ");
		sb.append(postfix);
		String string = sb.toString();
		WindDirection windDirection = wind.direction;
		// Variable direction adds the localized word; otherwise a known bearing is added in
		// parentheses, and an unknown one adds nothing.
		if (windDirection.variable) {
			string = string + " " + Strings.get("Variable");
		} else {
			float degrees = windDirection.getValue();
			if (!Float.isNaN(degrees)) {
				string = string + " (" + WeatherUtil.formatWindDirection(degrees, true, false) + ")";
			}
		}
		return string;
	}

	public int getSmallIconResId() {
		String temperatureIconName = this.getTemperatureIconName();
		// getIdentifier returns 0 when no drawable has that name.
		return this.service.getResources().getIdentifier(temperatureIconName, "drawable", this.service.getPackageName());
	}

	protected void addLocationExtras(Intent intent, LocationInfo locationInfo, long millis) {
		intent.putExtra("locationId", this.forecastState.getLocation().getId());
		// A zero time means no moment, so no "time" extra is added.
		if (millis != 0) {
			intent.putExtra("time", DateTimeUtil.formatDateTime(millis));
		}
	}

	protected void bindViews(RemoteViews remoteViews) {
		String string;
		MomentModel momentModel = this.forecastState.getMomentModel();
		MomentWeather momentWeather = momentModel.weather;
		int pickForDayTime = AppHost.getInstance().getModel().getIconPicker().pickForDayTime(momentWeather, momentModel.isNight());
		// -1 means no icon was picked; the fallback name is still set, but the icon is hidden
		// below.
		if (pickForDayTime != -1) {
			string = "weather_icons_color_large_" + TextUtils2.twoDigits(pickForDayTime);
		} else {
			string = "ic_yowindow";
		}
		int weatherIconId = WeatherIcon.INSTANCE.getUNSUPPORTED();
		boolean showWeatherIcon = pickForDayTime != -1 && pickForDayTime != weatherIconId;
		int identifier = this.service.getResources().getIdentifier(string, "drawable", this.service.getPackageName());
		remoteViews.setImageViewResource(R.id.weather_icon, identifier);
		// Visibility 4 is INVISIBLE, so the hidden icon and its background still take up their
		// space in the layout.
		remoteViews.setViewVisibility(R.id.weather_icon, showWeatherIcon ? 0 : 4);
		remoteViews.setViewVisibility(R.id.weather_icon_background, showWeatherIcon ? 0 : 4);

		Precipitation precipitation = momentWeather.sky.precipitation;
		float probability = precipitation.probability;
		// The chance is shown only when precipitation is expected and a probability is known, e.g.
		// 0.35 → "35%".
		boolean isPrecipitation = precipitation.isPrecipitation() && !Float.isNaN(probability);
		remoteViews.setViewVisibility(R.id.precipitation_chance, isPrecipitation ? View.VISIBLE : View.GONE);
		if (isPrecipitation) {
			remoteViews.setTextViewText(R.id.precipitation_chance, "" + Math.round(probability * 100.0f) + "%");
			Integer curTxtColor = this.colorScheme.textColor;
			if (curTxtColor != null) {
				remoteViews.setTextColor(R.id.precipitation_chance, curTxtColor.intValue());
			}
		}
		Location location = this.forecastState.getLocation();
		String title = location.getId() != null ? location.getInfo().formatTitle() : "?";
		int startColor = -855638017;
		// Base color for the temperature and wind arrow depends on the theme; "default" uses the
		// NotificationText style's text color when that resolves to non-zero.
		if (this.colorScheme.themeName.equals("day")) {
			startColor = -872415232;
		} else if (this.colorScheme.themeName.equals("default")) {
			boolean isNightMode = this.service.getResources().getBoolean(R.bool.isNightMode);
			Context context = AppContext.INSTANCE.getContext();
			int color = ContextKt.obtainThemeStyledAttributes(context, R.style.NotificationText, new int[]{android.R.attr.textColor}).color;
			if (color != 0) {
				startColor = color;
			}
		}
		// The alpha is applied separately with setImageAlpha after the color filter.
		int alpha = Color.alpha(startColor);
		// The arrow needs current, unexpired weather with a provided, non-variable direction.
		boolean showWindArrow = momentWeather.have && !momentWeather.isExpired() && momentWeather.wind.direction.isProvided() && !momentWeather.wind.direction.variable;
		if (showWindArrow) {
			String windArrowName = this.getWindArrowName(momentWeather.wind.direction.getValue());
			int windArrowResId = this.service.getResources().getIdentifier(windArrowName, "drawable", this.service.getPackageName());
			remoteViews.setImageViewResource(R.id.wind_arrow, windArrowResId);
			RemoteViewLayouts.setOpaqueColorFilter(remoteViews, R.id.wind_arrow, startColor);
			RemoteViewLayouts.setImageAlpha(remoteViews, R.id.wind_arrow, alpha);
		}
		remoteViews.setViewVisibility(R.id.wind_arrow, showWindArrow ? View.VISIBLE : View.GONE);

		String wind = momentWeather.have && !momentWeather.isExpired() ? formatWind(momentWeather) : "";
		if (wind == null) {
			wind = "";
		}
		// Two spaces separate the wind text from the title, and only when wind text exists.
		String cs = wind;
		if (!TextUtils.isEmpty(wind)) {
			cs = cs + "  ";
		}
		CharSequence top = cs + title;


		String bottomText = momentWeather.have && !momentWeather.isExpired() ? WeatherUtil.formatFeelsLike(momentWeather) : "";
		if (bottomText == null) {
			bottomText = "";
		}
		// No weather at all while offline replaces the bottom line with a no-connection message.
		if (!momentWeather.have && !NetworkMonitor.getInstance().isConnected()) {
			bottomText = Strings.get("No connection");
		}
		remoteViews.setTextViewText(R.id.top, top);
		Integer topTextColor = this.colorScheme.textColor;
		if (topTextColor != null) {
			remoteViews.setTextColor(R.id.top, topTextColor.intValue());
		}
		remoteViews.setTextViewText(R.id.bottom, bottomText);
		Integer bottomTextColor = this.colorScheme.accentColor;
		if (bottomTextColor != null) {
			remoteViews.setTextColor(R.id.bottom, bottomTextColor.intValue());
		}
		String formattedTemperature = WeatherUtil.formatTemperature(momentWeather, false, true);
		CharSequence temperatureText = formattedTemperature;
		// A bare "?" gets padded with spaces.
		if ("?".equals(formattedTemperature)) {
			temperatureText = " ? ";
		}
		remoteViews.setTextViewText(R.id.temperature, temperatureText);
		remoteViews.setTextColor(R.id.temperature, startColor);
		// Below API 31 the layout carries its own configure button; FLAG_ACTIVITY_NEW_TASK is
		// needed when starting an activity from outside one.
		if (Build.VERSION.SDK_INT < 31) {
			remoteViews.setViewVisibility(R.id.configure, this.configureVisible ? View.VISIBLE : View.GONE);
			RemoteViewLayouts.setOpaqueColorFilter(remoteViews, R.id.configure_iv, ContextCompat.getColor(this.service, R.color.weather_notification_lock_color));
			Intent intent = new Intent(this.service, NotificationSettingsActivity.class);
			intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			PendingIntent activityPendingIntent = PendingIntentKt.getActivityPendingIntent(this.service, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.configure, activityPendingIntent);
		}
		Integer background = this.colorScheme.backgroundColor;
		if (background != null) {
			RemoteViewLayouts.setBackgroundColor(remoteViews, R.id.notification_layout, background);
		}
		boolean needsPermission = this.needsLocationPermission();
		remoteViews.setViewVisibility(R.id.no_geo_location_access, needsPermission ? View.VISIBLE : View.GONE);
		if (Build.VERSION.SDK_INT >= 31) {
			// for API >= 31, apply a top margin only while the permission row is shown
			int marginValue = needsPermission ? service.getResources().getDimensionPixelSize(R.dimen.half_content_margin) : 0;
			remoteViews.setViewLayoutMargin(R.id.current_weather, 1, marginValue, 0);
		}
		if (needsPermission) {
			// Below API 31, the enable button appears only before the host is initialized and the
			// refresh image only after; on 31+ only the refresh image is toggled.
			boolean isInitialized = AppHost.getInstance().initialized;
			if (Build.VERSION.SDK_INT < 31) {
				remoteViews.setViewVisibility(R.id.enable_button, isInitialized ? View.GONE : View.VISIBLE);
				if (!isInitialized) {
					remoteViews.setTextViewText(R.id.enable_button, Strings.get("Change"));
					remoteViews.setOnClickPendingIntent(R.id.enable_button, createLocationPermissionIntent());
				}
			}
			remoteViews.setViewVisibility(R.id.refresh_image, isInitialized ? View.VISIBLE : View.GONE);
			if (isInitialized) {
				remoteViews.setOnClickPendingIntent(R.id.refresh_image, createUpdateIntent());
				RemoteViewLayouts.setOpaqueColorFilter(remoteViews, R.id.refresh_image, -15630671);
			}
			remoteViews.setOnClickPendingIntent(R.id.no_geo_location_access, createLocationPermissionIntent());
			remoteViews.setTextViewText(R.id.geo_location_error_txt, Strings.get("Location permission required"));
			remoteViews.setTextViewText(R.id.geo_location_setup_text, Strings.get("Tap to setup"));

			Integer errorTextColor = colorScheme.textColor;
			if (errorTextColor != null) {
				remoteViews.setTextColor(R.id.geo_location_error_txt, errorTextColor);
			}
			Integer setupTextColor = colorScheme.accentColor;
			if (setupTextColor != null) {
				remoteViews.setTextColor(R.id.geo_location_setup_text, setupTextColor);
			}
		}
		// The current-weather block always opens the main screen, even when the permission row
		// points elsewhere.
		remoteViews.setOnClickPendingIntent(R.id.current_weather, createMainIntent());
	}

	private String getWindArrowName(float degrees) {
		// Truncates to one of 16 sectors, e.g. 90° → 4 → "narrow_4" and 200° → 8.88 → "narrow_8".
		int round = (int) ((degrees * 16.0f) / 360.0f);
		return "narrow_" + round;
	}

	protected int getItemRequestCode(int i) {
		// Offset by one so day cells never use request code 0.
		return i + 1;
	}

	protected int getSlotRequestCode(int i) {
		return i + 20;
	}

	public void setConfigureVisible(boolean visible) {
		this.configureVisible = visible;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setWidth(int width) {
		// Passed straight to the factory; separate from the available width set in the
		// constructor.
		this.viewFactory.setWidth(width);
	}
}
