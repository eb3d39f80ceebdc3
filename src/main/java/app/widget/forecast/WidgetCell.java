/*
 * Base class for every widget cell. It holds the shared appearance fields (alpha, colours,
 * background resource, hidden flag) that builders set before calling createRemoteViews. The
 * context is taken from the app holder at construction.
 */
package app.widget.forecast;

import android.content.Context;
import android.widget.RemoteViews;

import core.AppHolder;

public abstract class WidgetCell {
	protected Context context;
	protected int layoutId;
	public float alpha;
	public int color;
	public int textColor;
	protected boolean useBackgroundImage;
	public int backgroundResource;
	protected boolean hidden;

	public WidgetCell() {
		this.context = AppHolder.getInstance().getContext();
		this.alpha = 255.0F;
		this.color = 0;
		// Text defaults to opaque white.
		this.textColor = 0xFFFFFFFF;
		this.hidden = false;
	}

	public void setLayoutId(int resourceId) {
		this.layoutId = resourceId;
	}

	public void setHidden(boolean value) {
		this.hidden = value;
	}

	// universal contract: method provides fully built RemoteViews instance representing this object
	public abstract RemoteViews createRemoteViews();

	public void setUseBackgroundImage(boolean value) {
		this.useBackgroundImage = value;
	}
}
