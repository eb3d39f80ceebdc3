/*
 * Renders one day cell of the forecast widget as RemoteViews. Callers fill its texts, icon id,
 * colours and flags through the setters. createRemoteViews then binds the texts and icon, paints
 * the background, attaches the click intent and selection shadow, and adds the selector section
 * last. When hidden is set, every colour call is skipped so the layout's own colours stay. The
 * selector section also depends on the static WidgetController.enabled flag.
 */
package app.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import core.AppHolder;
import app.util4.DisplayUtils;
import app.widget5.RemoteViewLayouts;
import widget.icon.WidgetIconHelper;
import yo.app.R;
import widget.WidgetController;

public class DayCell extends WidgetCell {
	protected CharSequence dayName;
	protected CharSequence temperatureText;
	private boolean drawDivider;
	public String weatherIconId;
	protected int temperatureSize;
	protected int nameSize;
	protected int dayIndex;
	protected int offsetHours;
	protected PendingIntent clickIntent;
	private boolean highlighted;
	protected boolean selected;
	protected int shadowColor;
	private boolean useTintOverride;
	private int tintColor;
	public int iconOffset;
	public boolean showIcon;

	/**
	 * Defaults: the icon is shown, the temperature is 12 dip and the name 10 dip, and offsetHours
	 * is -1. The two text sizes are applied only when the size branch in bindDayLayout is taken.
	 */
	public DayCell() {
		this.showIcon = true;
		this.temperatureSize = 12;
		this.nameSize = 10;
		this.dayIndex = 0;
		this.offsetHours = -1;
	}

	private void bindDayLayout(RemoteViews views) {
		int currentIndex = this.dayIndex;
		int offset = DisplayUtils.dpToPx(this.context, this.offsetHours);
		// Text sizes are set only when dayIndex is below offsetHours converted through dpToPx.
		// Otherwise the sizes from the layout stay.
		boolean firstDay = (currentIndex < offset);
		applyTextColor(views, R.id.day_name);
		views.setTextViewText(R.id.day_name, this.dayName);
		if (firstDay) {
			RemoteViewLayouts.setTextSizeDip(views, R.id.day_name, this.nameSize);
		}
		views.setTextViewText(R.id.day_temperature, this.temperatureText);
		if (!this.hidden) {
			views.setTextColor(R.id.day_temperature, this.textColor);
		}
		// 0 is View.VISIBLE, so the temperature view is made visible unconditionally, even when
		// its text is null.
		views.setViewVisibility(R.id.day_temperature, 0);
		if (firstDay) {
			RemoteViewLayouts.setTextSizeDip(views, R.id.day_temperature, this.temperatureSize);
		}
		// 4 is View.INVISIBLE, so a cell without an icon still keeps the icon's space in the row.
		int iconVisibility = this.showIcon ? 0 : 4;
		views.setViewVisibility(R.id.day_weather_icon, iconVisibility);
		if (iconVisibility == 0) {
			String iconId = this.weatherIconId;
			WidgetIconHelper pp = WidgetIconHelper.instance;
			pp.applyIconSet(views, R.id.day_weather_icon, iconId, pp.getIconRes() + this.iconOffset);
		}
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(this.context.getPackageName(), this.layoutId);
		bindDayLayout(views);
		applyBackground(views, this.selected);
		if (this.clickIntent != null) {
			views.setOnClickPendingIntent(R.id.day_container, this.clickIntent);
		}
		// For a selected cell that is not hidden, the shadow colour replaces the background that
		// applyBackground just painted.
		if (this.selected && !this.hidden) {
			RemoteViewLayouts.setBackgroundColor(views, R.id.day, this.shadowColor);
		}
		addSelectorSection(views);
		return views;
	}

	/**
	 * Uses tintColor instead of textColor when the override flag is set. Hidden cells keep the
	 * colour from the layout.
	 */
	protected void applyTextColor(RemoteViews views, int id) {
		int tint = this.textColor;
		if (this.useTintOverride) {
			tint = Integer.valueOf(this.tintColor);
		}
		if (!this.hidden) {
			views.setTextColor(id, tint);
		}
	}

	protected final void addSelectorSection(RemoteViews parent) {
		// The section is visible when the cell is hidden or when WidgetController.enabled is set.
		// The selector view itself is added only in the second case.
		RemoteViewLayouts.setVisible(parent, R.id.selector_section, this.hidden || WidgetController.enabled);
		if (WidgetController.enabled) {
			Context context = AppHolder.getInstance().getContext();
			RemoteViews selectorView = new RemoteViews(context.getPackageName(), R.layout.forecast_widget_day_cell_selector);
			RemoteViewLayouts.setVisibleOrInvisible(selectorView, R.id.selector, this.selected);
			// On API 31 and later, a hidden cell takes its colours from theme attributes (accent
			// for the selector, primary text for the divider), so it follows the device theme.
			// Otherwise both views use textColor.
			if (this.hidden && Build.VERSION.SDK_INT >= 31) {
				selectorView.setColorAttr(R.id.selector, "setColorFilter", android.R.attr.colorAccent);
				selectorView.setColorAttr(R.id.divider, "setBackgroundColor", android.R.attr.textColorPrimary);
			}
			else {
				RemoteViewLayouts.setOpaqueColorFilter(selectorView, R.id.selector, this.textColor);
				RemoteViewLayouts.setBackgroundColor(selectorView, R.id.divider, this.textColor);
			}
			parent.addView(R.id.selector_section, selectorView);
		}
	}

	protected void applyBackground(RemoteViews views, boolean cached) {
		if (this.hidden) {
			return;
		}
		if (this.useBackgroundImage) {
			float alphaValue = this.alpha;
			views.setInt(R.id.day, "setBackgroundColor", 0x00000000);
			RemoteViewLayouts.setImageAlpha(views, R.id.day, (int) (alphaValue * 255.0F));
			RemoteViewLayouts.setOpaqueColorFilter(views, R.id.day, color | 0xff000000);
			views.setImageViewResource(R.id.day, this.backgroundResource);
		}
		else {
			RemoteViewLayouts.setBackgroundColor(views, R.id.day_container, this.color);
		}
	}

	public void setDayName(CharSequence name) {
		this.dayName = name;
	}

	public void setTintColor(int c) {
		this.tintColor = c;
	}

	public void setDrawDivider(boolean value) {
		this.drawDivider = value;
	}

	public void setDayIndex(int i) {
		this.dayIndex = i;
	}

	public void setShowIcon(boolean b) {
		this.showIcon = b;
	}

	public void setOffsetHours(int off) {
		this.offsetHours = off;
	}

	public void setClickIntent(PendingIntent pend) {
		this.clickIntent = pend;
	}

	public void setHighlighted(boolean v) {
		this.highlighted = v;
	}

	public void setSelected(boolean b) {
		this.selected = b;
	}

	public void setShadowColor(int rgb) {
		this.shadowColor = rgb;
	}

	public void setTemperatureText(CharSequence text) {
		this.temperatureText = text;
	}

	public void setUseTintOverride(boolean b) {
		this.useTintOverride = b;
	}
}
