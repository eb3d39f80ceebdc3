/*
 * Shows the current location's title in the middle of the wallpaper screen for a short time after
 * the location changes. The constructor creates the text field with the stage theme's text style,
 * listens to the location's onChange, and wires the hide timer, whose changeEvent hides the text.
 * A change that brings a new title sets the text, applies the stage colour and alpha, and restarts
 * the timer. Every handled change also invalidates the parent screen, whose doLayout centres this
 * view. doDispose removes both listeners and stops the timer.
 */
package wallpaper.gl;

import text2.TextField;
import text2.TextFieldFactory;
import app.time.DelayTimer;
import app.tooltip.DisplayGroup;
import app.graphics.Transformer;
import app.graphics.VerticalLayout;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.PixiStage;
import app.util3.Utils;
import app.ui.UiManager;
import yo.lib.mp.model.location.Location;

public class LocationTitleView extends DisplayGroup {

	public TextField textField;
	private DelayTimer hideTimer;
	private EventListener<Event> locationChangeListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			Location location = parentController.engine.model.getLocation();
			location.getId();

			PixiStage stage = getStage();
			// Ignored once the stage renderer is disposed; with no stage at all, the event is
			// still handled.
			if (stage != null && stage.getRenderer().isDisposed()) {
				return;
			}
			// A location without info is treated as fatal and raises an exception naming both ids.
			if (location.getInfo() == null) {
				throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
			} else {
				String title;
				title = location.getInfo().formatTitle();

				// The same title again leaves text and timer untouched, so the title is not shown
				// again.
				if (!Utils.equalsNullSafe(textField.getText(), title)) {
					textField.setText(title);
					textField.setVisible(true);
					applyStageStyle();
					invalidate();
					// Cancel then start restarts the countdown, so each new title gets the full
					// delay.
					hideTimer.cancel();
					hideTimer.start();
				}

				parentController.invalidate();
			}
		}
	};
	private WallpaperScreen parentController;
	private EventListener<Event> hideTimerListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			textField.setVisible(false);
		}
	};

	public LocationTitleView(WallpaperScreen controller) {
		super(createTextStyle());
		parentController = controller;

		PixiStage stage = controller.getStage();
		textField = TextFieldFactory.INSTANCE.createTextField(stage.getStyle().getTheme().getTextStyle());
		textField.setText("");
		addChild(textField);

		hideTimer = new DelayTimer(2000L, 1);
		// Each changeEvent from this timer hides the text field.
		hideTimer.changeEvent.add(hideTimerListener);

		parentController.engine.model.getLocation().onChange.add(locationChangeListener);
	}

	private void applyStageStyle() {
		// Before the view is on a stage there is no UiManager, so styling is skipped.
		if (getStage() == null) {
			return;
		}
		UiManager landscapeStyle = getStage().getUiManager();
		int color = landscapeStyle.colorOf("color");
		float alpha = ((Number) landscapeStyle.getProperty("alpha")).floatValue();
		textField.setColor(color);
		textField.setAlpha(alpha);
	}

	@Override
	protected void doDispose() {
		// The location listener is removed first so no change can restart the timer after it is
		// stopped and cleared.
		parentController.engine.model.getLocation().onChange.remove(locationChangeListener);
		hideTimer.changeEvent.remove(hideTimerListener);
		hideTimer.stop();
		hideTimer = null;
	}

	private static Transformer createTextStyle() {
		VerticalLayout layout = new VerticalLayout();
		return layout;
	}
}
