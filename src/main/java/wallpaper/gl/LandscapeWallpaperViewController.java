/*
 * Lays out the standard landscape wallpaper screen, using a BackgroundProvider for its inspector
 * panel. The steps match BlurredWallpaperViewController, with three differences. The inspector
 * spans the width below the system top inset. The bottom inset is the full system value and
 * applies only when the stage is ascending. The dark glass is attached to the screen itself rather
 * than contentContainer. doLayout is a no-op before setupContent and after
 * doBeforeChildrenDispose. When the stage has zero width or height it skips every step after the
 * stage-size check, including the render request.
 */
package wallpaper.gl;

import app.widget2.SystemInsets;
import log.Logger;
import alarm.WallpaperOptions;
import rs.lib.mp.color.ColorMatrixUtil;
import rs.lib.mp.gl.display.LayoutBox;
import rs.lib.mp.pixi.ColorSheet;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.thread.ThreadController;
import app.ui3.LandscapePanel;
import app.ui3.TopCoverRenderable;
import v6.NanoMonitor;
import yo.lib.mp.gl.landscape.core.LandscapeHost;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;

/**
 * Renders standard landscape wallpaper
 */
public class LandscapeWallpaperViewController extends WallpaperScreen {


    private BackgroundProvider backgroundProvider;

    public LandscapeWallpaperViewController(Wallpaper.Engine engine) {
        super(engine);
    }

    @Override
    protected void setupContent() {
        this.backgroundProvider = new BackgroundProvider(this.engine.model);
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.backgroundProvider != null) {
            this.backgroundProvider = null;
        }

        super.doBeforeChildrenDispose();
    }

    /**
     * Returns -1 when shift is off, 0 when the stage is not ascending, and otherwise the full
     * system bottom inset. doLayout calls it only with shift on and an ascending stage, so there
     * it yields the system inset.
     */
    private int computeBottomInset() {
        int bottomInset = -1;
        if (WallpaperOptions.shift.isEnabled()) {
            bottomInset = (int)(SystemInsets.getInstance().getBottomInset() * 1.0F);
            boolean portrait = this.getStage().isAscending();
            bottomInset = !portrait ? 0 : bottomInset;
        }

        return bottomInset;
    }

    @Override
    protected void doLayout() {
        if (this.backgroundProvider == null) {
            return;
        }

        PixiStage stage = this.engine.getLandscapeHost().getStage();
        float density = stage.getStyle().getScale();
        float padding = 2.5F * density;
        // Example with density 2 and a top inset of 50: padding is 5 and y = 50 + 5 + 112.5 =
        // 167.5, floored to 167 for the inspector.
        float y = SystemInsets.getInstance().getTopInset() + padding + 56.25F * density;
        boolean inspectorVisible = WallpaperOptions.inspector.isVisible();
        app.weather.detail.PhoneInspector background = this.backgroundProvider.getBackground();
        if (inspectorVisible && background == null) {
            background = this.backgroundProvider.createBackground();
            this.hud.addChild(background);
        }

        if (background != null) {
            background.setVisible(inspectorVisible);
        }

        if (inspectorVisible) {
            background.validate();
            // The inspector is inset by padding on both sides: at width 1080 it is 1070 wide and
            // starts at x = 5.
            background.setX(padding);
            background.setY((float)Math.floor((double)y));
            background.setWidth(this.getWidth() - padding * 2.0F);
            // The landscape panel goes below the inspector, one padding lower.
            y += background.getHeight() + padding;
        }

        LandscapePanel landscapePanel = this.landscapePanel;
        if (landscapePanel != null) {
            landscapePanel.setX((int)(this.getWidth() / 2.0F - landscapePanel.getWidth() / 2.0F));
            landscapePanel.setY(y);
        }

        LocationTitleView titleView = this.touchHandler;
        if (titleView.isVisible()) {
            titleView.validate();
            // Centred on both axes and floored to whole pixels.
            titleView.setX((float)Math.floor((double)(this.getWidth() / 2.0F - titleView.getWidth() / 2.0F)));
            titleView.setY((float)Math.floor((double)(this.getHeight() / 2.0F - titleView.getHeight() / 2.0F)));
        }

        int stageWidth = stage.getWidth();
        int stageHeight = stage.getHeight();
        if (stageWidth != 0 && stageHeight != 0) {
            boolean darkStatusBar = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
            TopCoverRenderable topCover = this.getTopCover();
            DisplayUtil.nestChild(this, topCover, darkStatusBar);
            if (darkStatusBar) {
                ColorMatrixUtil.setOffsetFromInt(topCover.requestColorTransform(), 0, 1.0F);
                topCover.applyColorTransform();
                topCover.setSize(stageWidth, (int)(density * 82.0F));
            }

            Landscape landscape = this.getLandscape();
            // Decorations need shift enabled, an ascending stage and a landscape that is not a sky
            // landscape.
            boolean showDecorators = WallpaperOptions.shift.isEnabled() && this.getStage().isAscending() && !this.isSkyLandscape(landscape);
            LandscapeHost landscapeHost = this.engine.getLandscapeHost();
            this.viewIndex = 0;
            if (showDecorators) {
                this.viewIndex = this.computeBottomInset();
            }

            // Example: an inset of 48 at density 2 gives 48 + 100 = 148 bottom padding.
            float bottomPadding = this.viewIndex + density * 50.0F;
            this.getLandscapeContext().setBottomPadding(bottomPadding);
            // While darkened the content is not shifted, though the padding and decorator still
            // use viewIndex.
            this.setYOffset(this.darkened ? 0 : -this.viewIndex);
            LayoutBox layoutBox = landscapeHost;
            layoutBox.setSize((float)stageWidth, (float)stageHeight);
            DisplayUtil.nestChild(this.contentContainer, this.landscapeDecorator, showDecorators);
            if (showDecorators) {
                // The decorator strip sits at the host's bottom edge, viewIndex tall, with its
                // base viewIndex above that edge.
                this.landscapeDecorator.setX(0.0F);
                this.landscapeDecorator.setY(layoutBox.getHeight());
                this.landscapeDecorator.setSize(this.getWidth(), this.viewIndex);
                this.landscapeDecorator.setBaseY(layoutBox.getHeight() - this.viewIndex);
            }

            boolean dark = WallpaperOptions.isDarkGlass() && !this.darkened;
            if (dark) {
                ColorSheet darkGlass = this.getDarkGlass();
                darkGlass.setSize((float)stageWidth, (float)stageHeight);
                this.updateDarkGlassAlpha(darkGlass);
            }

            // Attached to this screen directly and sized to the whole stage.
            DisplayUtil.nestChild(this, this.getDarkGlass(), dark);
            boolean visibilityMonitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
            NanoMonitor interactionState = this.interactionState;
            // The debug monitor is added once, then placed at the left edge halfway down the
            // stage.
            if (visibilityMonitorVisible && interactionState.parent == null) {
                this.addChild(interactionState);
            }

            interactionState.setVisible(visibilityMonitorVisible);
            if (visibilityMonitorVisible) {
                interactionState.validate();
                interactionState.setX(0.0F);
                interactionState.setY((int)((float)stageHeight / 2.0F));
            }

            // Requests a frame so the new layout is drawn.
            this.engine.surfaceView.requestRender();
        } else {
            Logger.warning("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
        }
    }
}
