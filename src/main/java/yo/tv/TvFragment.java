/*
 * Runs the TV weather scene. onCreateView builds a TvWindow, subscribes to its screen-ready,
 * volume and GL-surface signals, and starts the preload task; those signals then drive setup.
 * Remote keys from the GL view are copied and posted to the GL thread. There handleKey either
 * routes them during a gesture transition or hands them to the asset hub and gesture state. A
 * landscape picked in an organizer started with request code 2 is written to location settings,
 * then loaded on the GL thread. Lifecycle callbacks pause, resume, start, stop and dispose the
 * window, guarded by destroyRequested and a null host.
 */
package yo.tv;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.AppHost;
import log.Logger;
import core.AppHolder;
import app.device.DeviceQuirks;
import app.activity2.PermissionCallback;
import app.core2.Config;
import app.core2.CrashReporter;
import app.core2.LoggerKt;
import app.util4.DeviceUtils;
import app.dialog.IncompatibleDialog;
import app.dialog.UninstallDialog;
import app.event.Signal;
import gesture.GestureState;
import gesture.Subscription;
import input.KeyEventInfo;
import json.JsonUtils;
import landscape.LandscapeIntent;
import landscape.LocationHelper;
import app.util.UnitValue;
import app.permission.PermissionUiController;
import app.preload.MainActivityPreloadTask;
import app.preload.MainWindowBase;
import screen.AppScreen;
import app.hud.HudPanel;
import app.tablet.TabletScreenController;
import i18n.Strings;
import app.texture.AssetHub;
import ui.TvWindow;
import app.util3.Utils;
import app.window.AppWindow;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.R;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.SoundOptions;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;

public class TvFragment extends Fragment {
	/**
	 * Created in onCreateView; it stays null there when a load error was recorded. Code reached
	 * from the window's signals expects it to be set.
	 */
	private TvWindow host;
    public final TvController tvController = new TvController(this);
	/**
	 * Fired once per orientation change, after layout settles on a new width; see
	 * onConfigurationChanged.
	 */
	public Signal sizeNotifier = new Signal();
    /**
     * Set to true when markStarted, posted by waitForGlReady, runs.
     */
    private boolean loaded;
    private Subscription subscription;
    /**
     * Set by startScene on the GL thread. handleKey ignores every key until this is true.
     */
    private boolean startedInGlThread = false;
    /**
     * Set first in onDestroy. Posted tasks and signal handlers check it so they skip work that
     * arrives after destruction.
     */
    private boolean destroyRequested;
    private PermissionUiController permissionHelper;
    /**
     * True while paused; updateVolume then forces the volume to 0. onResume only resumes the
     * window when this is set. Under MainActivity it starts from that activity's paused state.
     */
    private boolean muted;
    /**
     * Last orientation seen by onConfigurationChanged. It starts at 0, so the first call with a
     * defined orientation counts as a change.
     */
    private int orientation;
    private LocationHelper locationHelper;
    private View splashView;

    public TvFragment() {
    }

    /**
     * Runs on the screen-ready signal. It hides the splash, routes GL view key events into
     * keyListener, and posts the navigation subscription to the GL thread.
     */
    private void setupScreen() {
        splashView.setVisibility(View.GONE);
        host.getYoWindow().getGlView().setOnKeyListener(this.keyListener);
        host.getGlThread().post(this::subscribeNavigation);

        waitForGlReady();
    }

    /**
     * Runs on the GL thread. startedInGlThread is set even when the status check returns early, so
     * keys are accepted from then on. A host status of 2 skips the model reset and panel display.
     */
    private void startScene() {
        if (destroyRequested) {
            return;
        }

        this.startedInGlThread = true;

        if (host.getStatus() == 2) {
            return;
        }

        AppScreen screen = (TabletScreenController) host.getYoWindow().getScreen();
        AppHost.getInstance().getModel().reset();

        // A stub location shows a freshly reset HUD panel; a real location shows the landscape
        // view's panel instead.
        if (host.getGlModel().getLocation().isStubLocation()) {
            HudPanel panel = screen.getHudPanel();
            panel.reset();
            panel.setVisible(true);
        } else {
            screen.getLandscapeView().getPanel().setVisible(true);
        }
    }

    /**
     * With tracking enabled or the moment already live, back posts the activity's back press to
     * the main dispatcher. Otherwise the moment is returned to live first, so back from a non-live
     * moment does not exit.
     */
    private void goLiveOrExit() {
        Moment moment = host.getGlModel().getMomentModel().moment;

        if (Config.trackingEnabled || moment.isLive()) {
            AppHolder.get().getDispatcher().post(this::exitActivity);
        } else {
            host.getMomentController().goLive();
        }
    }

    /**
     * Each event is copied so the posted task works on its own instance, and the arrival time is
     * taken before the hop to the GL thread. Returning true only for DPAD left and back consumes
     * those two keys in the view. All other keys continue through normal dispatch.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            KeyEvent eventCopy = new KeyEvent(event);
            long time = System.currentTimeMillis();
            host.getGlThread().post(() -> handleKeyEvent(eventCopy, time));
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
        }

        private UnitValue handleKeyEvent(KeyEvent event, long time) {
            TvFragment.this.handleKey(event, time);
            return null;
        }
    };

    /**
     * Runs on the GL thread. Keys are dropped until the asset hub exists and startScene has run.
     * During a transition only ACTION_DOWN counts: back goes to goLiveOrExit, DPAD left opens
     * navigation on the main dispatcher, and any other key sets gesture mode 0. Otherwise the
     * asset hub sees the key first, and only key-downs it leaves unhandled reach the select and
     * back cases.
     */
    private void handleKey(KeyEvent event, long time) {
        int keyCode = event.getKeyCode();
        AssetHub hub = host.getYoWindow().getAssetHub();

        if (hub == null) {
            return;
        }

        if (!startedInGlThread) {
            return;
        }

        if (isTransitioning()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goLiveOrExit();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    AppHolder.get().getDispatcher().post(this::openNavigation);
                } else {
                    host.getYoWindow().getScreen().getGestures().getState().setMode(0);
                }
            }
            return;
        }

        if (hub.handleKey(new KeyEventInfo(event, time), time)) {
            return;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Center, A, enter and right thumbstick are all treated as the same select action.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                host.getYoWindow().getScreen().getGestures().getState().setMode(1);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                goLiveOrExit();
            }
        }
    }

    /**
     * When the screen is missing, this throws instead of returning false; the message points to
     * preload not being over. The expression parses as (type 1 and value 0) or any negative value.
     * Type 2 with value -0.5 counts as transitioning; type 1 with 0.3 does not.
     */
    private boolean isTransitioning() {
        GestureState gestureState;
        AppScreen screen = host.getYoWindow().getScreen();

        if (screen == null) {
            throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + this.startedInGlThread + ", myIsDestroyRequested=" + this.destroyRequested);
        }

        gestureState = screen.getGestures().getState();
        int gestureType = gestureState.getType();
        float gestureValue = gestureState.getValue();

        return gestureType == 1 && gestureValue == 0 || gestureValue < 0;
    }

    /**
     * The subscription is kept so onDestroy can detach navigationListener. That listener ends in
     * onPreloadDone, which shows navigation on the main dispatcher.
     */
    private UnitValue subscribeNavigation() {
        this.subscription = this.host.getYoWindow().getAssetHub().getNavigationController().getSubscription();
        subscription.getSignal().add(navigationListener);
        return null;
    }

    /**
     * Goes through the activity's own back press so its back routing runs. Skipped once destroy
     * has begun.
     */
    private UnitValue exitActivity() {
        if (destroyRequested) {
            return null;
        }

        getActivity().onBackPressed();
        return null;
    }

    private UnitValue openNavigation() {
        getHostFragment().showNavigation();
        return null;
    }

    private UnitValue goBackAfterPreload() {
        getHostFragment().showNavigation();
        return null;
    }

    /**
     * The listeners are held in fields so onDestroy can remove the same instances it added; a
     * fresh method reference would not match.
     */
    private EventListener<Event> screenReadyListener = this::onScreenReady;
    private EventListener<Event> volumeListener = this::onVolumeChanged;
    private EventListener<Event> glSurfaceListener = this::onGlListener;

    /**
     * Only request code 2 is handled, the code both organizer launchers use. A nonzero
     * native-window counter resets the scene to home first.
     */
    private void handleLandscapeResult(int requestCode, Intent data) {
        if (requestCode != 2) {
            return;
        }

        applyLandscapeIntent(data);

        if (host.getNativeWindowCounter() != 0) {
            this.resetToHome();
        }

        // The organizer's window, counted open by suspendScene, is closed, so the scene plays again.
        host.afterNativeWindowClosed(true);
    }

    /**
     * Called when the model load started in onCreateView finishes with an error recorded. The
     * rslib flag picks the dialog variant and crash message; every other case is reported as a
     * resource error.
     */
    private void showLoadError() {
        if (AppHolder.rslibError) {
            IncompatibleDialog.createIncompatibleDialog(requireActivity(), "tv-rslib").show();
            CrashReporter.logException(new RuntimeException("TV, Rslib load error reported"));
        } else {
            IncompatibleDialog.createIncompatibleDialog(requireActivity(), "tv-res").show();
            CrashReporter.logException(new RuntimeException("TV, Resource NOT found dialog shown"));
        }
    }

    private EventListener<Event> navigationListener = this::onPreloadDone;

    /**
     * Runs on the GL thread after applyLandscapeIntent has saved the choice. A window that is
     * being disposed is left alone.
     */
    private UnitValue applyLandscape(String id) {
        if (host.isDisposing()) {
            return null;
        }

        this.host.loadLandscape(id, false);
        return null;
    }

    /**
     * Runs on the GL thread, posted by handleViewIntent, and is skipped once destroy has begun.
     */
    private UnitValue applyLocation(String locationId) {
        if (destroyRequested) {
            return null;
        }

        if (Utils.equalsNullSafe(host.getGlModel().getLocation().getInfo(), locationId)) {
            return null;
        }

        host.selectLocation(locationId, false);
        return null;
    }

    /**
     * The data string is parsed as JSON and its geoname_id is read; the literal "error" is
     * ignored. A parse failure is logged and leaves the id null, so nothing is posted. Data
     * {"geoname_id":"123"} posts applyLocation("123") to the GL thread.
     */
    private void handleViewIntent(Intent intent) {
        String data = intent.getDataString();
        String locationId = null;

        if (Utils.equalsNullSafe(data, "error")) {
            return;
        }

        try {
            locationId = JsonUtils.getString(new JSONObject(data), "geoname_id");
        } catch (JSONException e) {
            Logger.logException(e);
        }

        // Copied into an effectively final local, because locationId is reassigned and the lambda
        // cannot capture it.
        String geonameId = locationId;

        if (geonameId == null) {
            return;
        }

        host.getGlThread().post(() -> applyLocation(geonameId));
    }

    /**
     * Posts markStarted, which sets loaded, to the main dispatcher unless destroy has begun.
     * Nothing here waits on the GL surface.
     */
    private void waitForGlReady() {
        if (this.destroyRequested) {
            return;
        }

        AppHolder.get().getDispatcher().post(this::markStarted);
    }

    /**
     * Reached from the GL-surface signal. Makes the GL view focusable, also in touch mode, so
     * remote keys reach keyListener. In a non-debug unlimited edition with the free package
     * installed and the alert option on, the uninstall dialog is shown and the scene is not
     * started here.
     */
    public void onGlSurfaceReady() {
        if (this.destroyRequested) {
            return;
        }

        GLSurfaceView glView = this.host.getYoWindow().getGlView();
        glView.setFocusable(true);
        glView.setFocusableInTouchMode(true);

        if (YoModel.edition == Edition.UNLIMITED && !Config.debugMode && DeviceUtils.isPackageInstalled(getActivity(), "yo.app.free") && GeneralOptions.INSTANCE.getToShowUnlimitedVsFreeAlert()) {
            UninstallDialog.createUninstallDialog(this.requireActivity()).show();
            return;
        }

        this.host.getGlThread().post(this::startSceneFromClick);

        if (Config.debugMode) {
        }
    }

    /**
     * Casts the parent fragment, so this fragment must be nested inside a TvHostFragment.
     */
    public TvHostFragment getHostFragment() {
        getActivity().getFragmentManager();
        return (TvHostFragment) getParentFragment();
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();

        // Only VIEW actions are handled, compared without regard to case; other actions are
        // ignored.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            handleViewIntent(intent);
        }
    }

    /**
     * Saves a landscape picked in an organizer, then loads it on the GL thread. A null intent or a
     * missing selectedLandscapeId changes nothing. The main geo location stores the id in the geo
     * location info. Any other location stores it in its resolved location info, if one exists.
     * The manager is then invalidated and applied before the load is posted.
     */
    void applyLandscapeIntent(Intent data) {
        if (data == null) {
            return;
        }

        String landscapeId = data.getStringExtra("selectedLandscapeId");

        if (landscapeId == null) {
            return;
        }

        GeneralOptions options = GeneralOptions.INSTANCE;
        options.setWasAnyLandscapeSelected(true);

        // indexOf == 0 matches only ids that begin with the prefix; an id containing it later does
        // not match.
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            options.getSeenLandscapes().setNativeLandscapeSeen(landscapeId);
        }

        Location currentLocation = this.getWindowHost().getGlModel().getLocation();
        LocationManager lm = currentLocation.getLocationManager();
        // locationInfo may be null, for example for the main geo location, so it is used only when
        // present.
        LocationInfo locationInfo = LocationInfoCollection.getOrNull(lm.resolveCityIdOrNull(currentLocation.getMainId()));

        if (currentLocation.isMainGeoLocation()) {
            lm.getGeoLocationInfo().setLandscape(landscapeId);
        } else if (locationInfo != null) {
            locationInfo.setLandscapeId(landscapeId);
        }

        if (locationInfo != null) {
            locationInfo.apply();
        }
        lm.invalidate();
        lm.apply();
        host.getGlThread().post(() -> applyLandscape(landscapeId));
    }

    /**
     * Both organizer launchers send the same extras and request code 2 and differ only in the
     * activity class. suspendScene runs before the launch so the scene is suspended before the
     * organizer covers it.
     */
    public void openTvOrganizer(String id) {
        Intent intent = new Intent(this.getActivity(), TvLandscapeOrganizerActivity.class);
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", id);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        this.suspendScene();
        startActivityForResult(intent, 2);
    }

    public void openOrganizer(String id) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", id);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(this.getActivity(), LandscapeOrganizerActivity.class);

        this.suspendScene();
        startActivityForResult(intent, 2);
    }

    private void refreshVolume() {
        updateVolume();
    }

    /**
     * Scales the stored volume to a fifth, so a stored 1.0 plays at 0.2 and 0.5 plays at 0.1.
     * muted forces 0 regardless.
     */
    public void updateVolume() {
        float volume = SoundOptions.INSTANCE.getVolume() * 0.2f;

        if (muted) {
            volume = 0;
        }

        host.getSoundManager().setVolume(volume);
    }

    private UnitValue startSceneFromClick() {
        startScene();
        return null;
    }

    private void onScreenReady(Event e) {
        setupScreen();
    }

    private void onVolumeChanged(Event e) {
        refreshVolume();
    }

    private void onGlListener(Event e) {
        onGlSurfaceReady();
    }

    /**
     * Posts to the main dispatcher, so showNavigation runs there and not on the thread that fired
     * the signal.
     */
    private void onPreloadDone(Event e) {
        AppHolder.get().getDispatcher().post(this::goBackAfterPreload);
    }

    private UnitValue markStarted() {
        loaded = true;
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Until the window's preload has finished, the result is kept and run once on the next
        // GL-surface signal, so the landscape is applied only after the window can take it.
        Runnable action = () -> handleLandscapeResult(requestCode, data);

        if (host.isPreloadFinished()) {
            action.run();
            return;
        }

        host.glSurfaceSignal.addOnce(new EventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                action.run();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a real orientation change counts, and the view must already exist. The current
        // width is captured. A global-layout listener then waits until the width differs, removes
        // itself and fires sizeNotifier once. Layout passes that keep the old width are ignored.
        int newOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if (this.orientation == newOrientation) {
            return;
        }
        this.orientation = newOrientation;
        View view = this.getView();
        ViewTreeObserver observer = view.getViewTreeObserver();
        final int width = view.getWidth();
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (view.getWidth() == width) {
                    return;
                }

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sizeNotifier.dispatchEmpty();
            }
        };
        observer.addOnGlobalLayoutListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerKt.logInfo("TvFragment.onCreate()");
        // TV mode is set here as well because this fragment can also run under MainActivity. There
        // it starts muted if that activity is already paused.
        DeviceQuirks.setTv(true);
        FragmentActivity activity = getActivity();
        permissionHelper = new PermissionUiController(this);

        if (!(activity instanceof TvActivity) && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            this.muted = mainActivity.isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();
        Intent intent = activity.getIntent();
        View view = inflater.inflate(R.layout.tv_fragment, container, false);

        // When a library or resource error was recorded, only the bare layout is returned and host
        // stays null, which the lifecycle methods check. The error dialog appears once the model
        // load finishes.
        if (AppHolder.rslibError || AppHolder.resourceError != null) {
            AppHost.getInstance().startModelLoad(this::showLoadError);
            return view;
        }

        splashView = view.findViewById(R.id.splash_view);
        FrameLayout content = view.findViewById(R.id.main_content);
        LandscapeIntent landscapeIntent = new LandscapeIntent();

        try {
            landscapeIntent.parse(intent);
        } catch (YoActivityInputException e) {
            // A malformed landscape intent only shows a toast. The window still starts with
            // landscapeIntent as parse left it.
            Toast.makeText(activity, Strings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }

        TvWindow host = new TvWindow(this, container);
        this.host = host;
        host.container = content;
        host.setLocalTimeOverride(landscapeIntent);
        host.setOrientation(3);
        // The signal listeners are registered before the preload task starts, so none of its
        // signals can fire before a listener is in place.
        host.screenReadySignal.add(screenReadyListener);
        host.volumeSignal.add(volumeListener);
        host.glSurfaceSignal.add(glSurfaceListener);
        host.setupInitialState();
        MainActivityPreloadTask preloadTask = new MainActivityPreloadTask(host);
        host.setPreloadTask(preloadTask);
        preloadTask.start();

        locationHelper = new LocationHelper(host);

        String landscapeId = landscapeIntent.getLandscapeId();

        // A landscape named in the intent starts loading through the location helper after preload
        // has begun.
        if (landscapeId != null) {
            locationHelper.startLoad(landscapeId);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before anything else so posted tasks see it. Without a host, which is the load-error
        // path, nothing more is done. Once a host exists the three signal listeners are detached.
        // The key listener, navigation subscription, location helper and window are disposed only
        // when the window reports a resume request and is active.
        this.destroyRequested = true;
        if (host == null) return;
        permissionHelper.clear();
        permissionHelper = null;
        TvWindow so = host;
        so.screenReadySignal.removeListener(this.screenReadyListener);
        so.volumeSignal.unsubscribe(this.volumeListener);
        so.glSurfaceSignal.removeListener(this.glSurfaceListener);
        if (!so.isResumeRequested()) return;
        if (!so.isActive()) return;
        host.getYoWindow().getGlView().setOnKeyListener(null);
        if (this.subscription != null) {
            this.subscription.getSignal().removeListener(this.navigationListener);
            this.subscription = null;
        }
        locationHelper.dispose();
        host.dispose();
        this.host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("TvActivity.onPause()");
        if (this.destroyRequested) return;
        AppWindow window = this.host;
        if (window == null) return;
        // muted is set before pausing so updateVolume silences sound. The volume is only pushed
        // once content is ready.
        this.muted = true;
        window.pause();
        if (!this.host.isContentReady()) return;
        updateVolume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded only while a callback registered under code 2 is pending, the code
        // both request methods use.
        if (!permissionHelper.hasPendingCallback(2))  {
            return;
        }

        permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("TvActivity.onResume()");
        if (this.destroyRequested) return;
        AppWindow window = this.host;
        if (window == null) return;
        // The window resumes only when muted was set, by onPause or in onCreate from
        // MainActivity's paused state. A first onResume with muted false skips resume.
        if (!this.muted) return;
        this.muted = false;
        window.resume();
        if (!this.host.isContentReady()) return;
        updateVolume();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppWindow window = this.host;
        if (window == null) return;
        // startApp here and stopApp in onStop follow the visible lifetime. Both are skipped when
        // onCreateView left no host.
        window.startApp();
        Logger.debug("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppWindow window = this.host;
        if (window == null) return;
        window.stopApp();
        Logger.debug("TvActivity.onStop()");
    }

    @TargetApi(23)
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        permissionHelper.requestPermissionsWithCallback(2, permissions, callback);
    }

    public MainWindowBase getWindowHost() {
        return host;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public void resetToHome() {
        host.onResetToHome();
    }

    public boolean isLocationLoading() {
        if (locationHelper.isLoading()) {
            return true;
        }

        return false;
    }

    public void suspendScene() {
        // Paired with afterNativeWindowClosed in handleLandscapeResult, which runs when an
        // organizer returns.
        host.beforeNativeWindowOpen();
    }

    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        // Same path as requestPermissions, with write-external-storage as the only permission.
        permissionHelper.requestPermissionsWithCallback(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
    }

}
