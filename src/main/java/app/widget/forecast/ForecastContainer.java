/*
 * Assembles the whole forecast widget as one RemoteViews. It holds a list of day cells, a list of
 * time-bar cells and an optional extra cell. createRemoteViews builds each child's views and adds
 * them to the three rows of the container layout. Cells stay in the lists until clearCells, so
 * refilling without clearing appends to the earlier cells.
 */
package app.widget.forecast;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import log.Logger;
import core.AppHolder;
import yo.app.R;

public class ForecastContainer extends WidgetCell {
	private Context context2;
	private int layoutId2;
	private List<WidgetCell> dayCells = new ArrayList<>();
	private List<WidgetCell> timeBarCells = new ArrayList<>();
	private WidgetCell additionalCell;
	private boolean showTimeBar;

	public ForecastContainer() {
		this.context2 = AppHolder.getInstance().getContext();
	}

	public void clearCells() {
		this.dayCells.clear();
		this.timeBarCells.clear();
	}

	@Override
	public RemoteViews createRemoteViews() {
		long startTime = System.currentTimeMillis();
		RemoteViews containerView = new RemoteViews(this.context2.getPackageName(), this.layoutId2);
		// The rows are emptied first, so only the cells added below appear in them.
		containerView.removeAllViews(R.id.forecast_row1);
		containerView.removeAllViews(R.id.timeBar_row);
		containerView.removeAllViews(R.id.additional_row);
		Logger.log("ForecastContainerView", "getRemoteViews: dayCellCount=%d", this.dayCells.size());

		int dayCount = this.dayCells.size();
		for (int i = 0; i < dayCount; i++) {
			WidgetCell cell = this.dayCells.get(i);
			containerView.addView(R.id.forecast_row1, cell.createRemoteViews());
		}

		boolean hourVisible = this.showTimeBar;
		// 8 is View.GONE, so a hidden time bar takes no space, although its cells are still added.
		containerView.setViewVisibility(R.id.timeBar_row, hourVisible ? 0 : 8);
		int hourCount = this.timeBarCells.size();
		for (int i = 0; i < hourCount; i++) {
			WidgetCell cell = this.timeBarCells.get(i);
			containerView.addView(R.id.timeBar_row, cell.createRemoteViews());
		}

		boolean extraVisible = (this.additionalCell != null);
		// The extra row is shown only when an additional cell has been set.
		containerView.setViewVisibility(R.id.additional_row, extraVisible ? 0 : 8);
		if (extraVisible) {
			WidgetCell extra = this.additionalCell;
			containerView.addView(R.id.additional_row, extra.createRemoteViews());
		}

		if (Logger.timingEnabled) {
			Logger.log("ForecastContainerView", "getRemoteViews: day cells finished in %d ms", (System.currentTimeMillis() - startTime));
		}
		if (Logger.timingEnabled) {
			Logger.log("ForecastContainerView", "getRemoteViews: finished in %d ms", (System.currentTimeMillis() - startTime));
		}
		return containerView;
	}

	/**
	 * Stores the layout in layoutId2, which is the field createRemoteViews uses. The inherited
	 * layoutId is left unset.
	 */
	@Override
	public void setLayoutId(int id) {
		this.layoutId2 = id;
	}

	public void addDayCell(WidgetCell cell) {
		this.dayCells.add(cell);
	}

	public void addTimeBarCell(WidgetCell cell) {
		this.timeBarCells.add(cell);
	}

	public void setAdditionalCell(WidgetCell cell) {
		this.additionalCell = cell;
	}

	public void setShowTimeBar(boolean value) {
		this.showTimeBar = value;
	}
}
