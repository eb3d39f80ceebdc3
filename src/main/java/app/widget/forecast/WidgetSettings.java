/*
 * Copies a WidgetConfig and a WidgetState into a plain snapshot of the values the forecast
 * builders read, via fromWidget.
 */
package app.widget.forecast;

import core.AppHolder;
import app.widget.WidgetState;
import widget.WidgetConfig;
import widget.WidgetConfig.ThemeMode;

public class WidgetSettings {
	public ThemeMode theme;
	public int textColor;
	public int accentColor;
	public int backgroundColor;
	public int panelColor;
	public String locationName;
	public int phase;
	public float alpha;
	public boolean loaded;
	public boolean showLabels;
	public boolean isNight;
	public boolean isDarkTheme;
	public boolean showIcons;

	public static WidgetSettings fromWidget(WidgetConfig config, WidgetState widgetState) {
		WidgetSettings settings = new WidgetSettings();
		settings.theme = config.theme;
		settings.alpha = config.getBackgroundAlpha();
		// The config text colour fills both textColor and accentColor, and backgroundColor also
		// fills panelColor.
		int accent = config.textColor;
		settings.textColor = accent;
		settings.backgroundColor = config.backgroundColor;
		settings.panelColor = config.backgroundColor;
		settings.accentColor = accent;
		settings.locationName = config.resolveIconSet(AppHolder.getInstance().getContext());
		// showLabels comes from roundedCorners, and builders use it to pick rounded backgrounds.
		// showIcons comes from boldFont.
		settings.showLabels = config.roundedCorners;
		settings.phase = widgetState.phase;
		settings.isNight = widgetState.isNight();
		settings.showIcons = config.boldFont;
		settings.loaded = true;
		ThemeMode theme = settings.theme;
		// Only the two dark theme modes count as dark.
		settings.isDarkTheme = (theme == ThemeMode.THEME_DARK || theme == ThemeMode.THEME_DARK_COLOR);
		return settings;
	}
}
