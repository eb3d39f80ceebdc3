/*
 * Landscape panel that is force-hidden unless debug mode is on.
 */
package wallpaper.gl;

public class DefaultLandscapeView extends app.ui3.LandscapePanel {
    public DefaultLandscapeView(yo.lib.mp.gl.landscape.core.LandscapeHost screenController) {
        super(screenController);
        if (!app.core2.Config.debugMode) {
            setForceHidden(true);
        }
    }
}
