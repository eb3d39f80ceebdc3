/*
 * Lays out a wallpaper screen whose inspector panel comes from a ScrollBackgroundProvider.
 * doLayout does nothing until setupContent has created the provider, and again once
 * doBeforeChildrenDispose has cleared it. It stacks the inspector at the top right with the
 * landscape panel under it and centres the title view. When the stage has a size it then sizes the
 * status bar cover, landscape host, bottom decorator, dark glass and debug monitor, and requests a
 * render. The bottom inset from computeInset drives padding, y offset and decorator height
 * together through viewIndex.
 */
package wallpaper.gl;

import app.widget2.SystemInsets;
import log.Logger;
import alarm.WallpaperOptions;
import rs.lib.mp.color.ColorMatrixUtil;
import rs.lib.mp.pixi.ColorSheet;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.thread.ThreadController;
import app.ui3.LandscapePanel;
import app.ui3.TopCoverRenderable;
import v6.NanoMonitor;
import yo.lib.mp.gl.landscape.core.LandscapeHost;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;
import inspector.MomentInspector;

public class BlurredWallpaperViewController extends WallpaperScreen {
	private ScrollBackgroundProvider backgroundProvider;


	public BlurredWallpaperViewController(Wallpaper.Engine engine) {
		super(engine);
	}

	@Override
	protected void setupContent() {
		backgroundProvider = new ScrollBackgroundProvider(engine.model);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		if (backgroundProvider != null) {
			backgroundProvider = null;
		}
		super.doBeforeChildrenDispose();
	}

	/**
	 * doLayout calls this only when shift is enabled, so the -1 default is not returned there. It
	 * gives three quarters of the system bottom inset (48 becomes 36), or 0 while darkened.
	 */
	private int computeInset() {
		int bottomInset = -1;
		if (WallpaperOptions.shift.isEnabled()) {
			bottomInset = (int) (SystemInsets.getInstance().getBottomInset() * .75f);
		}

		return darkened ? 0 : bottomInset;
	}

	@Override
	protected void doLayout() {
		if (backgroundProvider == null) {
			return;
		}

		PixiStage stage = engine.getLandscapeHost().getStage();
		float scale = stage.getStyle().getScale();


		float y;
		// The inspector top is 90 density units down; with scale 2, y = 180, padding = 20 and the
		// gap under the inspector is 5.
		y = 36f * 2.5f * scale;
		float padding = 10 * scale;
		float topInset = 2.5f * scale;

		boolean inspectorVisible = WallpaperOptions.inspector.isVisible();
		MomentInspector background = backgroundProvider.getBackground();
		// Created lazily on the first layout that needs it and added to the hud once; later
		// layouts only toggle its visibility.
		if (inspectorVisible && background == null) {
			background = backgroundProvider.createBackground();
			hud.addChild(background);
		}
		if (background != null) {
			background.setVisible(inspectorVisible);
		}

		if (inspectorVisible) {
			background.validate();
			// Right-aligned: x = floor(width − padding − inspector width), e.g. 1080 − 20 − 400 =
			// 660.
			background.setX((float) Math.floor(getWidth() - padding - background.getWidth()));
			background.setY((float) Math.floor(y));

			// Moves the landscape panel below the inspector when the inspector is shown.
			y += background.getHeight() + topInset;
		}

		LandscapePanel landscapePanel = this.landscapePanel;
		if (landscapePanel != null) {
			landscapePanel.validate();
			landscapePanel.setX((int) (getWidth() / 2.0f - landscapePanel.getWidth() / 2.0f));
			landscapePanel.setY(y);
		}

		LocationTitleView locationTitleView = touchHandler;
		if (locationTitleView.isVisible()) {
			locationTitleView.validate();
			locationTitleView.setX((float) Math.floor(getWidth() / 2.0f - locationTitleView.getWidth() / 2.0f));
			locationTitleView.setY((float) Math.floor(getHeight() / 2.0f - locationTitleView.getHeight() / 2.0f));
		}

		LandscapeHost sceneController = engine.getLandscapeHost();

		int stageWidth = stage.getWidth();
		int stageHeight = stage.getHeight();
		// Without a stage size nothing below runs, including the render request.
		if (stageWidth == 0 || stageHeight == 0) {
			Logger.warning("WallpaperViewController.doLayout(), stage.width=" + stageWidth +
					", stage.height=" + stageHeight);
			return;
		}

		// The status bar cover is used only with a dark status bar background and no dark glass;
		// it is 82 density units tall across the stage width.
		boolean applyStatusBarCover = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
		TopCoverRenderable topCover = this.getTopCover();
		DisplayUtil.nestChild(this, topCover, applyStatusBarCover);
		if (applyStatusBarCover) {
			ColorMatrixUtil.setOffsetFromInt(topCover.requestColorTransform(), 0, 1.0f);
			topCover.applyColorTransform();
			int w = stageWidth;
			float h = 82 * scale;
			topCover.setSize(w, (int) h);
		}

		LandscapeHost landscapeContainer = sceneController;
		landscapeContainer.setSize((float) stageWidth, (float) stageHeight);

		Landscape landscape = landscapeContainer.getLandscape();
		boolean showDecorators = WallpaperOptions.shift.isEnabled() && !isSkyLandscape(landscape);
		// viewIndex holds the bottom inset in pixels here, and is 0 unless decorations are shown.
		viewIndex = 0;
		if (showDecorators) {
			viewIndex = computeInset();
		}
		// Example: an inset of 36 at scale 2 gives bottom padding 36 + 100 = 136.
		float bottomPadding = viewIndex + scale * 50;
		landscapeContainer.getContext().setBottomPadding(bottomPadding);

		// Shifts content up by the inset, leaving room for the decorator strip placed below,
		// unless darkened.
		setYOffset(darkened ? 0 : -viewIndex);

		DisplayUtil.nestChild(contentContainer, landscapeDecorator, showDecorators);
		if (showDecorators) {
			// The decorator strip starts at the landscape host's bottom edge and is viewIndex
			// tall; its base is viewIndex above that edge.
			landscapeDecorator.setX(0);
			landscapeDecorator.setY(landscapeContainer.getHeight());
			landscapeDecorator.setSize(getWidth(), viewIndex);
			landscapeDecorator.setBaseY(landscapeContainer.getHeight() - viewIndex);
		}

		// Dark glass covers the whole stage inside contentContainer, and only when enabled and not
		// darkened.
		boolean darkGlassVisible = WallpaperOptions.isDarkGlass() && !darkened;
		if (darkGlassVisible) {
			ColorSheet darkGlass = getDarkGlass();
			darkGlass.setSize((float) stageWidth, (float) stageHeight);
			updateDarkGlassAlpha(darkGlass);
		}
		DisplayUtil.nestChild(contentContainer, getDarkGlass(), darkGlassVisible);

		boolean visibilityMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
		NanoMonitor interactionState = this.interactionState;
		// The debug monitor is added once, then placed at the left edge halfway down the stage.
		if (visibilityMonitorVisible && interactionState.parent == null) {
			this.addChild(interactionState);
		}
		interactionState.setVisible(visibilityMonitorVisible);
		if (visibilityMonitorVisible) {
			interactionState.validate();
			interactionState.setX(0);
			interactionState.setY((int) (stageHeight / 2.0f));
		}

		// Requests a frame so the new layout is drawn.
		engine.surfaceView.requestRender();
	}
}
