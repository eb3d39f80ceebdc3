/*
 * Builds and keeps the PhoneInspector used as the wallpaper's inspector panel, made from the
 * model's inspector model. Each createBackground call replaces the stored instance, and
 * getBackground returns null until the first call.
 */
package wallpaper.gl;

public class BackgroundProvider {
    private vg.WallpaperModel factory;
    private app.weather.detail.PhoneInspector background;

    public BackgroundProvider(vg.WallpaperModel factory) {
        this.factory = factory;
    }

    public app.weather.detail.PhoneInspector createBackground() {
        background = new app.weather.detail.PhoneInspector(factory.getInspectorModel());
        background.name = "background";
        // Net result is non-interactive and not showing.
        background.setInteractive(true);
        background.setInteractive(false);
        background.setShowing(false);

        return background;
    }

    public app.weather.detail.PhoneInspector getBackground() {
        return background;
    }
}
