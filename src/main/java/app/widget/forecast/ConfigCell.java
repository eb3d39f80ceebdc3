/*
 * Builds the RemoteViews for the time-bar configuration cell. It inflates the buttons layout and
 * styles its background unless the cell is hidden. An optional RemoteViewsUpdater can then add its
 * own bindings, and the configuration view is shown only below API 31.
 */
package app.widget.forecast;

import android.os.Build;
import android.widget.RemoteViews;

import app.widget4.RemoteViewsUpdater;
import app.widget5.RemoteViewLayouts;
import yo.app.R;

public class ConfigCell extends WidgetCell {
	private RemoteViewsUpdater listener;

	public ConfigCell() {
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_buttons_cell_layout);
		applyStyle(views, false);
		if (listener != null) {
			listener.updateViews(views);
		}
		RemoteViewLayouts.setVisible(views, R.id.configuration, Build.VERSION.SDK_INT < 31);
		return views;
	}

	protected void applyStyle(RemoteViews views, boolean cached) {
		if (this.hidden) {
			return;
		}
		// Image mode clears the cell colour. The image then carries the alpha scaled to 0–255 (0.5
		// gives 127) and the colour with its alpha byte forced opaque.
		if (useBackgroundImage) {
			float alphaCopy = this.alpha;

			views.setInt(R.id.cell_background, "setBackgroundColor", 0x00000000);
			RemoteViewLayouts.setImageAlpha(views, R.id.cell_background, (int) (255.0F * alphaCopy));
			RemoteViewLayouts.setOpaqueColorFilter(views, R.id.cell_background, color | 0xff000000);
			views.setImageViewResource(R.id.cell_background, backgroundResource);
		}
		else {
			RemoteViewLayouts.setBackgroundColor(views, R.id.cell_container, this.color);
		}
	}

	public void setListener(RemoteViewsUpdater listener) {
		this.listener = listener;
	}
}
