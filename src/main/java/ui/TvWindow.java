package ui;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import app.activity2.PermissionCallback;
import core.AppHolder;
import app.preload.MainWindowBase;
import app.texture.AssetHub;
import app.window.SelectHomeRunnable;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import screen.AppScreen;
import yo.lib.mp.model.YoModel;
import yo.tv.TvFragment;

/**
 * The TV main window, a sibling of the phone and tablet main window: it runs the same scene in
 * TvFragment and tells the fragment when the screen and the GL scene are ready and when the
 * volume option changes. Permissions go through the fragment.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TvWindow extends MainWindowBase {
    public final EventSignal screenReadySignal = new EventSignal();
    public final EventSignal volumeSignal = new EventSignal();
    public final EventSignal glSurfaceSignal = new EventSignal();
    private final TvFragment tvFragment;
    private final Scene scene = new Scene();
    private int orientationMode;

    /** The preload ends on the GL thread; the fragment's handlers touch views, on the main thread. */
    private final EventListener<Object> preloadDoneListener = e -> AppHolder.get().getDispatcher().post(() -> {
        if (isDisposing()) return;
        screenReadySignal.dispatch(null);
        glSurfaceSignal.dispatch(null);
    });
    private final EventListener<Event> optionsListener = e -> volumeSignal.dispatch(null);

    public TvWindow(TvFragment fragment, ViewGroup container) {
        super(fragment.requireContext(), container, "tv");
        tvFragment = fragment;
        setFragment(fragment);
        getOnPreloadDone().add(preloadDoneListener);
        YoModel.options.onChange.add(optionsListener);
    }

    /** The scene as the fragment reaches it: its GL view, its stage and its screen. */
    public class Scene {
        public GLSurfaceView getGlView() {
            return getRenderController().getGlSurfaceView();
        }

        public AssetHub getAssetHub() {
            return TvWindow.this.getGlView().getStage();
        }

        public AppScreen getScreen() {
            return (AppScreen) TvWindow.this.getGlView().getScreen();
        }
    }

    public Scene getYoWindow() {
        return scene;
    }

    /** The window is active from the start; its preload marks the resume requested. */
    public void setupInitialState() {
        setActive(true);
    }

    public void setOrientation(int mode) {
        orientationMode = mode;
    }

    public int getOrientationMode() {
        return orientationMode;
    }

    public boolean isContentReady() {
        return getContentReady();
    }

    public boolean isPreloadFinished() {
        return getPreloadFinished();
    }

    public boolean isResumeRequested() {
        return getResumeRequested();
    }

    public boolean isActive() {
        return getActive();
    }

    public void beforeNativeWindowOpen() {
        beforeNativeWindowOpen(true);
    }

    /** Shows the home location again, on the GL thread. */
    @Override
    public void onResetToHome() {
        getGlThread().postRunnable(new SelectHomeRunnable(this));
    }

    @Override
    protected void onPause() {
    }

    @Override
    public void onDisposed() {
        getOnPreloadDone().remove(preloadDoneListener);
        YoModel.options.onChange.remove(optionsListener);
        super.onDisposed();
    }

    @Override
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        tvFragment.requestPermissions(permissions, callback);
    }

    @Override
    public void requestPermission(PermissionCallback callback) {
        tvFragment.requestStoragePermission(callback);
    }

    @Override
    public void applyOption(int option) {
    }
}
