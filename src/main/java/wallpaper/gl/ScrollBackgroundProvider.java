/*
 * Builds and keeps a MomentInspector from the model's inspector model for
 * BlurredWallpaperViewController. createBackground replaces the stored one on each call, and
 * getBackground returns null until then.
 */
package wallpaper.gl;

public class ScrollBackgroundProvider {

	private vg.WallpaperModel myFactory;
	private inspector.MomentInspector background;

	public ScrollBackgroundProvider(vg.WallpaperModel factory) {
		myFactory = factory;
	}

	public inspector.MomentInspector createBackground() {
		background = new inspector.MomentInspector(myFactory.getInspectorModel());
		background.name = "background";
		// Net result is non-interactive.
		background.setInteractive(true);
		background.setInteractive(false);
		return background;
	}

	public inspector.MomentInspector getBackground() {
		return background;
	}
}
