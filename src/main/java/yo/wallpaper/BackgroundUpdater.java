/*
 * Redraws the wallpaper whenever the moment model reports a change. While enabled, a listener on
 * the engine model's moment model checks that it runs on the event loop thread and asks the
 * surface view to render a new frame.
 */
package yo.wallpaper;

import app.wallpaper.WallpaperController;
import log.Logger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.ThreadManager;

import yo.lib.mp.model.location.moment.MomentModel;

public class BackgroundUpdater {
    private WallpaperController host;
    private EventListener momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Logger.log("BackgroundUpdate.onMomentModelChange()");
            ThreadManager.getEventLoop().checkThread();
            host.getEngine().surfaceView.requestRender();
        }
    };
    private boolean enabled = false;

    public BackgroundUpdater(WallpaperController host) {
        this.host = host;
    }

    public void setEnabled(boolean enabled) {
        // Returns on an unchanged value, so the listener is never added twice and never removed
        // when it was not added.
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        MomentModel model = host.getEngine().model.getMomentModel();
        if (!enabled) {
            model.onChange.remove(momentListener);
            return;
        }
        model.onChange.add(momentListener);
    }

    public void disable() {
        setEnabled(false);
    }

}
