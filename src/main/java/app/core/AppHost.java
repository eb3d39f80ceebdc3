/*
 * AppHost is the process-wide singleton that sets up the app's static services when the
 * application is created and then loads the model on demand. The constructor stores itself in the
 * static fields, attaches analytics and crash sinks, and fixes edition flags. Only when the NaN
 * self-test passes does it also wire storage, remote config defaults, activity callbacks, the
 * screen receiver and Picasso. startModelLoad runs a single HostLoadTask whose finish calls
 * onModelLoaded, which needs setModel to have been called first; it then starts licensing,
 * location, ads, notifications and background work. Save and write tasks are gathered in
 * workWatcher so runWhenWorkFinished can defer callbacks until they finish, and session,
 * orientation and night-mode changes are broadcast through Signals and listeners.
 */
package app.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.activity.BaseFragment;
import app.activity.HostActivity;
import ads.AdSlot;
import ads.AdsManager;
import ads.InterstitialAdOwner;
import ads.RewardedVideoOwner;
import app.alarm2.AlarmState;
import billing.BillingController;
import boot.BootLoader;
import app.core2.Analytics;
import app.core2.AnalyticsService;
import app.core2.Callback2;
import app.core2.Config;
import app.core2.CrashReporter;
import app.core2.CrashlyticsService;
import app.core2.LogBuffer;
import app.core2.ReadinessGate;
import consent.ConsentProvider;
import crash.NativeCrashConfig;
import app.weather.WeatherDataSource;
import app.device.PortraitChecker;
import diagnostics.DiagnosticsSettings;
import app.download.FeatureFlags;
import app.event.Signal;
import kotlin.jvm.functions.Function0;
import app.ui2.GdprController;
import app.util2.MiscHelper;
import app.util2.TextUtils2;
import info.AppInfo;
import app.landscape.MainFragment;
import landscape.UriResolver;
import app.util3.Utils;
import app.task.LocationMonitor;
import logging.CommentsLogger;
import app.core2.DebugFlags;
import navigation.Navigator;
import network.OngoingNotificationServiceController;
import app.notify.LandscapeNotificationController;
import options.AppOptions;
import options.BillingModel;
import alarm.NotificationOptions;
import app.permission.ContextPermissionChecker;
import log.Logger;
import core.AppHolder;
import app.device.DeviceQuirks;
import platform.RemoteConfigApi;
import presenter.Presenter;
import promise.Promise;
import provider.ProviderRegistry;
import app.notification.rain.RainNotificationController;
import services.ActivityProvider;
import app.state2.AppServices;
import app.state2.StorageSettings;
import services.UriProvider;
import app.startup.HostLoadTask;
import app.startup.LocationCache;
import valrefen.ValreFenNotificationController;
import app.time.DateTimeUtil;
import app.time.DelayTimer;
import kotlin.Unit;
import app.util4.ConfigurationKt;
import app.util4.DeviceUtils;
import app.wallpaper.WallpaperController;
import app.weather.WeatherDownloadScheduler;
import app.widget.WidgetHost;
import app.window.AppWindow;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;
import yo.host.HostApplication;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.Version;
import yo.lib.mp.model.YoAdvertising;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoRemoteConfig;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.Options;
import yo.lib.mp.model.options.OptionsLoadTask;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;

/**
 * Singleton host; the only constructor is private and is reached through create(), and the
 * constructor publishes the new object itself, so callers use getInstance() or the static fields
 * rather than keeping a reference.
 */
public class AppHost {
    /**
     * Both instance and app are set to the same object in the constructor; getInstance() reads
     * only instance.
     */
    public static AppHost instance;
    public static AppHost app;
    private final HostApplication application;
    /**
     * Wall-clock time taken in the constructor, used to log how many milliseconds init took.
     */
    public static long startTime;
    /**
     * Tracks the screen state in screenOn and fires screenOn/screenOff callbacks only on a real
     * transition. On SCREEN_ON it rereads the state through DeviceUtils.isScreenOn, so a SCREEN_ON
     * broadcast that reads as off dispatches screenOff instead. A repeated broadcast for the
     * current state dispatches nothing. On SCREEN_OFF it dispatches only when screenOn was true.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean interactive = DeviceUtils.isScreenOn(AppHost.this.getContext());
                if (AppHost.this.screenOn != interactive) {
                    AppHost.this.screenOn = interactive;
                    if (interactive) {
                        AppHost.this.screenOnCallbacks.dispatchEmpty();
                    } else {
                        AppHost.this.screenOffCallbacks.dispatchEmpty();
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action) && AppHost.this.screenOn) {
                AppHost.this.screenOn = false;
                AppHost.this.screenOffCallbacks.dispatchEmpty();
            }
        }
    };
    /**
     * ReadinessGate adapter that forwards to the singleton, so "ready" means the model load task
     * has finished and start() joins or begins that load; getModelAccess returns it.
     */
    public ReadinessGate taskRunner = new ReadinessGate() {
        public boolean isReady() {
            return AppHost.getInstance().isModelLoaded();
        }

        public void start(Callback2 callback) {
            AppHost.getInstance().startModelLoad(callback);
        }
    };
    public Exception initError;
    /**
     * Number of open sessions, raised by onSessionStart and lowered by onSessionEnd; isActive
     * reports whether it is non-zero.
     */
    private int activeCount = 0;
    private LocationCache model;
    private OngoingNotificationServiceController ongoingNotificationServiceController;
    private boolean paused = false;
    /**
     * Set only by onSessionEnd(true), from DateTimeUtil.now().
     */
    private long lastActiveTime = 0;
    /**
     * Created in onModelLoaded in watcher mode; weather-cache save tasks, options save tasks and
     * location write transactions are added to it so waitForWork can tell when all of them are
     * done.
     */
    private rs.lib.mp.task.CompositeTask workWatcher;
    private Layer startupTasks;
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    /**
     * Last orientation seen, starting from the resources configuration in the constructor;
     * onConfigurationChanged compares new values against it.
     */
    private int orientation;
    private AlarmState updateManager;
    private boolean screenOn;
    /**
     * Raw Configuration.uiMode; only its night bits are compared, and it is replaced only when
     * night mode flips.
     */
    private int uiMode;
    private boolean loadTracingEnabled = false;
    /**
     * Null until the first startModelLoad; later calls reuse the same task, so the model loads at
     * most once per process.
     */
    private HostLoadTask modelLoadTask;
    private WeatherDataSource weatherDataSource;
    public Signal startedCallbacks = new Signal();
    public Signal activeCallbacks = new Signal();
    public Signal screenOnCallbacks = new Signal();
    public Signal screenOffCallbacks = new Signal();
    public Signal nightModeCallbacks = new Signal();
    public PlatformFactory platformFactory = new PlatformFactory();
    public AdConfig adConfig = new AdConfig();
    public ConsentProvider consentProvider = new ConsentProvider();
    public boolean initialized = false;
    private ActivityCallbacks activityCallbacks;
    private AppSetup appSetup;
    public AnalyticsService analyticsSink;
    private rs.lib.mp.event.EventListener saveTaskLaunchListener;
    public CrashlyticsService crashSink;
    /**
     * Applies the remote parameters again on every remote config change.
     */
    private rs.lib.mp.event.EventListener remoteConfigListener = o -> onRemoteConfigChanged(o);
    private BillingController adManager;
    private RefreshHandler refreshHandler;
    private rs.lib.mp.event.EventListener refreshListener;
    private rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> emptyEventListener = event -> onEmptyEvent(event);
    private rs.lib.mp.event.EventListener saveTaskListener;
    private rs.lib.mp.event.EventListener<rs.lib.mp.event.Event> writeTransactionListener;
    private WidgetHost cacheManager;
    private final app.items.ItemStore itemStore = new app.items.ItemStore();
    private RainNotificationController alarmScheduler;
    private ValreFenNotificationController widgetUpdater;
    private boolean tracingEnabled = false;
    private WeatherDownloadScheduler sessionStore;
    private DelayTimer refreshTimer;
    private LandscapeNotificationController notificationHelper;
    private ConfigurationHandler configurationHandler;
    private rs.lib.mp.event.EventListener optionsChangeListener;
    private String locationServiceId;
    private Material lifecycleTasks;

    /**
     * Receives true when the new orientation is portrait and false for any other orientation
     * value.
     */
    public interface OrientationListener {
        void onOrientationChanged(boolean portrait);
    }

    /**
     * Builds the event listeners first, then publishes this object in the static fields before
     * running any setup. The analytics and crash sinks are attached whether or not the NaN
     * self-test passes; everything else inside the if block is skipped when it fails.
     */
    private AppHost(HostApplication myApplication) {
        // One DelayTimer of 20000 ms is created on first use; it calls refreshHandler.refresh()
        // when it fires, and refreshHandler is only assigned in onModelLoaded.
        this.refreshListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
            public void onEvent(rs.lib.mp.event.Event event) {
                // every finished save task restarts the delay before the refresh
                if (AppHost.this.refreshTimer == null) {
                    AppHost.this.refreshTimer = new DelayTimer(20000L, 1);
                    AppHost.this.refreshTimer.changeEvent.add(tickEvent -> AppHost.this.refreshHandler.refresh());
                }
                AppHost.this.refreshTimer.stop();
                AppHost.this.refreshTimer.start();
            }
        };
        // Runs on every options change. It recomputes the location service id with the same
        // debug-option-then-default rule as onModelLoaded, and replaces the geo location monitor's
        // service only when the id differs, using a null-safe comparison.
        this.optionsChangeListener = new rs.lib.mp.event.EventListener() {
            public void onEvent(Object sender) {
                // From API 31 the ongoing notification service controller is not updated on every options change.
                if (Build.VERSION.SDK_INT < 31) {
                    AppHost.this.ongoingNotificationServiceController.update();
                }
                String locServiceId = DebugOptions.INSTANCE.getLocationServiceId();
                if (locServiceId == null) {
                    locServiceId = AppHost.getDefaultLocationService();
                }
                if (!Utils.equalsNullSafe(AppHost.this.locationServiceId, locServiceId)) {
                    AppHost.this.locationServiceId = locServiceId;
                    AppHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor().setLocationService(AppHost.this.platformFactory.createLocationService(AppHost.this.application, AppHost.this.locationServiceId));
                }
            }
        };
        // Adds each weather-cache save task to workWatcher when it launches.
        this.saveTaskListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
            public void onEvent(rs.lib.mp.event.Event event) {
                rs.lib.mp.task.Task2 task = ((rs.lib.mp.task.TaskEvent) event).getTask();
                AppHost.this.workWatcher.add(task);
            }
        };
        // Adds each options save task to workWatcher and hooks refreshListener once to that task's
        // finish, so every options save restarts the refresh delay.
        this.saveTaskLaunchListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
            public void onEvent(rs.lib.mp.event.Event event) {
                rs.lib.mp.task.Task2 task = ((rs.lib.mp.task.TaskEvent) event).getTask();
                AppHost.this.workWatcher.add(task);
                task.onFinishSignal.addOnce(AppHost.this.refreshListener);
            }
        };
        // Adds each location repository write transaction to workWatcher when it starts.
        this.writeTransactionListener = new rs.lib.mp.event.EventListener<rs.lib.mp.event.Event>() {
            public void onEvent(rs.lib.mp.event.Event event) {
                rs.lib.mp.task.Task2 task = ((rs.lib.mp.task.TaskEvent) event).getTask();
                AppHost.this.workWatcher.add(task);
            }
        };
        instance = this;
        app = this;
        this.application = myApplication;
        // With logging off, the flags assigned further down from !Config.logEnabled
        // (MainFragment.debugLogging, HostActivity.debug, BaseFragment.ready) all become true, and
        // AppWindow.loggingEnabled becomes false.
        Config.logEnabled = false;
        this.analyticsSink = this.platformFactory.createAnalyticsService();
        Analytics.attach(this.analyticsSink);
        this.crashSink = this.platformFactory.createCrashlyticsService();
        CrashReporter.attach(this.crashSink);
        AppHolder.setApplication(this.application);
        // Must run before the Config flags below, which read Version.RELEASE and YoModel.store.
        configureEdition();
        startTime = System.currentTimeMillis();
        // tracingEnabled starts false, so this trace and the matching stop further down run only
        // if that field is changed.
        if (this.tracingEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        // A non-null result leaves initError set and skips the rest of setup; the object is still
        // published and isInitialized() returns true.
        this.initError = runNanSelfTest();
        if (this.initError == null) {
            // Defaults to portrait when resources or their configuration are unavailable, so
            // later orientation comparisons still have a value.
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
            Resources resources = myApplication.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    this.orientation = configuration.orientation;
                    this.uiMode = resources.getConfiguration().uiMode;
                } else {
                    CrashReporter.logException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
                }
            } else {
                CrashReporter.logException(new IllegalStateException("myApplication.getResources() is null"));
            }
            // XOR with true negates: with RELEASE set to true by configureEdition, true ^ true
            // gives debugMode false.
            Config.debugMode = true ^ Version.RELEASE;
            // configureEdition leaves the store as BETA, so this evaluates to true even though
            // RELEASE is true.
            Config.crashReportingEnabled = YoModel.store == Store.BETA || !Version.RELEASE;
            MainFragment.debugLogging = !Config.logEnabled;
            HostActivity.debug = !Config.logEnabled;
            BaseFragment.ready = !Config.logEnabled;
            AppWindow.loggingEnabled = Config.logEnabled;
            WallpaperController.Companion.setDebugLog(true);
            DebugFlags.enabled = true;
            DiagnosticsSettings.enabled = true;
            // debugMode is false after configureEdition, so these overrides apply only if that
            // edition setup changes.
            if (Config.debugMode) {
                applyDebugFlags();
            }
            if (Config.crashReportingEnabled) {
                LogBuffer.enabled = true;
            }
            // The provider looks up the singleton at call time, so presenters always come from the
            // current platformFactory.
            AppServices.signInClientAccess = new ActivityProvider() {
                public Presenter provide(Activity activity) {
                    return AppHost.getInstance().platformFactory.createPresenter(activity);
                }
            };
            AppServices.dynamicLinks = new UriProvider() {
                public Promise<Uri> resolve(String link) {
                    return UriResolver.instance.resolve(link);
                }
            };
            AppServices.fileProviderAuthority = "yo.app.fileprovider";
            if (Config.crashReportingEnabled) {
                // Runs before StorageSettings.setEnabled below, so it logs the value from before
                // this init sets it.
                Logger.infof("Host", "init: using scoped storage %b", Boolean.valueOf(StorageSettings.isEnabled()));
            }
            AppServices.landscapeStorage = new landscape2.LandscapeStorage();
            // Scoped storage is turned on from API 29.
            StorageSettings.setEnabled(Build.VERSION.SDK_INT >= 29);
            StorageSettings.primaryPolicy = new PortraitChecker(this.application);
            StorageSettings.secondaryPolicy = new ContextPermissionChecker(this.application);
            StorageSettings.storageAccess = AppServices.landscapeStorage;
            CommentsLogger.INSTANCE.setEnabled(Config.debugMode || Config.logEnabled);
            if (Config.crashReportingEnabled) {
                // Sets the same flag that the next line sets unconditionally.
                enableNotificationService();
            }
            OngoingNotificationService.enabled = true;
            Logger.getEvents().add(this.emptyEventListener);
            LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
            this.configurationHandler = new ConfigurationHandler();
            // The billing controller exists only in the free edition; otherwise adManager stays
            // null and getAdManager returns null.
            if (YoModel.isFree()) {
                this.adManager = new BillingController(this.adConfig.getValues());
            }
            // YoModel.options and its load task must exist before onModelLoaded attaches its
            // change and save listeners.
            Options options = new AppOptions();
            YoModel.options = options;
            options.loadTask = new OptionsLoadTask(YoModel.options);
            AdsManager.consent = this.consentProvider.getConsent();
            // Memory is divided by 1048576 to get whole megabytes, e.g. a maxMemory of 268435456
            // bytes logs as 256MB. The string is built every time but logged only when logging is
            // on.
            String infoString = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + (Runtime.getRuntime().maxMemory() / 1048576) + "MB, memory consumed: " + (Runtime.getRuntime().totalMemory() / 1048576) + "MB, flavor: " + "unlimitedBeta";
            if (Config.logEnabled) {
                Logger.info(infoString + ", arch: " + System.getProperty("os.arch"));
            }
            AppServices.mapFactory = this.platformFactory.createMapFactory();
            // The defaults task is started and not awaited, and YoRemoteConfig wraps the same API
            // object.
            RemoteConfigApi remoteConfigApi = this.platformFactory.createRemoteConfigApi();
            remoteConfigApi.createSetDefaultsTask(this.application, R.xml.remote_config_defaults).start();
            YoModel.remoteConfig = new YoRemoteConfig(remoteConfigApi);
            this.activityCallbacks = new ActivityCallbacks();
            myApplication.registerActivityLifecycleCallbacks(this.activityCallbacks);
            this.ongoingNotificationServiceController = new OngoingNotificationServiceController();
            AppServices.ongoingNotificationController = this.ongoingNotificationServiceController;
            this.startupTasks = new Layer();
            this.startupTasks.start();
            // Reads the real screen state first so the receiver's first comparison has a correct
            // baseline.
            this.screenOn = DeviceUtils.isScreenOn(this.application.getApplicationContext());
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered on the application context, so it stays registered for the life of the
            // process rather than any one activity.
            this.application.getApplicationContext().registerReceiver(this.screenReceiver, screenFilter);
            AlarmService.debug = Config.debugMode;
            AlarmStateManager.debug = Config.debugMode;
            // Alarm events are forwarded to analytics as category plus an action/label map.
            AlarmStateManager.eventReporter = (category, action, label) -> reportEvent(category, action, label);
            Navigator.register(MainActivity.class);
            ProviderRegistry.register("yo.app.deskclock.provider");
            if (this.tracingEnabled) {
                Debug.stopMethodTracing();
            }
            // The first missing resource name is stored in AppHolder.resourceError. That makes
            // onModelLoaded return quietly on a load error, and makes resumeBackgroundWork skip
            // starting its services.
            String resourceError = checkIconResources();
            if (resourceError != null) {
                AppHolder.resourceError = resourceError;
                Logger.warn("Host", "init: failedToLoadResources!");
            }
            Picasso.Builder picassoBuilder = new Picasso.Builder(this.application);
            boolean enableDebugCollector = Config.debugMode;
            // Picasso allows the singleton instance to be set only once; a second call throws
            // IllegalStateException, so this must run once per process.
            Picasso.setSingletonInstance(picassoBuilder.build());
            Logger.info("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
        }
        // Runs even when the self-test failed, but adManager is only created inside the success
        // branch, so the check is false in that case.
        if (YoModel.isFree() && this.adManager != null) {
            YoModel.INSTANCE.getLicenseManager().billingModel = BillingModel.DEFAULT;
        }
    }

    public static AppHost geti() {
        return getInstance();
    }

    /**
     * Throws IllegalStateException when called before create() has run.
     */
    public static AppHost getInstance() {
        AppHost appHost = instance;
        if (appHost != null) {
            return appHost;
        }
        throw new IllegalStateException("ourInstance is null");
    }

    /**
     * Used only when Config.debugMode is true.
     */
    private void applyDebugFlags() {
        Config.adsEnabled = false;
        Logger.debugOutput = false;
        Logger.crashOutput = false;
        YoRemoteConfig.DEBUG_NO_CACHE = false;
        Logger.warningsEnabled = true;
    }

    /**
     * Store is assigned twice and the second assignment wins, so the resulting store is BETA.
     */
    private void configureEdition() {
        YoModel.edition = Edition.UNLIMITED;
        Version.RELEASE = true;
        YoModel.store = Store.PLAY_STORE;
        YoModel.store = Store.BETA;
    }

    /**
     * Builds a two-entry map; a null action or label is stored as null, since HashMap accepts null
     * values.
     */
    private static void reportEvent(String category, String action, String label) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("label", label);
        Analytics.logEvent(category, map);
    }

    /**
     * A failed token request is logged as an error only on real devices; on an emulator the
     * failure is silent.
     */
    private static void logFirebaseToken(Task<String> task) {
        if (!task.isSuccessful()) {
            if (!DeviceUtils.isEmulator()) {
                Logger.error("Firebase.getInstanceId failed", task.getException());
                return;
            }
            return;
        }
        Logger.info("Firebase token: " + task.getResult());
    }

    /**
     * Returns null as the Unit result so it fits Kotlin's Function0. When a resource error was
     * recorded, neither the ongoing-notification controller nor sessionStore is started.
     */
    private Unit resumeBackgroundWork() {
        if (AppHolder.resourceError != null) {
            return null;
        }
        this.ongoingNotificationServiceController.start();
        this.sessionStore.start();
        return null;
    }

    /**
     * Posts the callback to the main thread, so the caller's code runs there no matter where the
     * finish signal was raised.
     */
    private static void onWorkFinished(Function0<Unit> callback, rs.lib.mp.event.Event e) {
        Logger.info("myWorkWatcher.onFinishSignal()");
        AppHolder.getHost().getMainThread().post(callback);
    }

    /**
     * If every tracked task has already finished, the callback is posted right away. Otherwise it
     * is hooked once to the watcher's finish signal.
     */
    private Unit waitForWork(Function0<Unit> callback) {
        Logger.info("myWorkWatcher.isFinished()=" + this.workWatcher.isFinished());
        if (this.workWatcher.isFinished()) {
            AppHolder.getHost().getMainThread().post(callback);
            return null;
        }
        this.workWatcher.onFinishSignal.addOnce(event -> onWorkFinished(callback, event));
        return null;
    }

    /**
     * Finish handler of the HostLoadTask. A load error throws unless a resource error was already
     * recorded, in which case it returns quietly. setModel must have been called before this point
     * or it throws. The order below matters: workWatcher is created before the save and write
     * listeners are attached, and refreshHandler before options saves can fire the refresh timer.
     */
    private void onModelLoaded(rs.lib.mp.task.Task2 task) {
        HostLoadTask t = (HostLoadTask) task;
        if (t.getError() != null) {
            if (AppHolder.resourceError == null) {
                throw new IllegalStateException(t.getError().toString());
            }
            return;
        }
        Logger.info("Host.onLoad(), launchCount=" + GeneralSettings.getActivitySessionCount() + ", this=" + this);
        MiscHelper.flushCache();
        if (this.model == null) {
            throw new IllegalStateException("myModel is null");
        }
        if (this.loadTracingEnabled) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
        }
        long t2 = System.currentTimeMillis();
        DateTimeUtil.setTimezoneOffset(GeneralOptions.INSTANCE.getGmtCorrectionMinutes());
        long newVersionCode = AppInfo.Companion.getVersionCode();
        int oldVersionCode = GeneralSettings.getLastVersionCode();
        // Example: old code 100 and new 101 stores 101 and resets the remote config download
        // timestamp. Old -1, a first run, stores the code without a reset. A new code of -1
        // changes nothing.
        if (newVersionCode != -1 && newVersionCode != ((long) oldVersionCode)) {
            GeneralSettings.setLastVersionCode((int) newVersionCode);
            if (oldVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp();
            }
        }
        this.workWatcher = new rs.lib.mp.task.CompositeTask();
        this.workWatcher.setWatcher(true);
        if (Config.debugMode) {
            BootLoader.start(this.application);
        }
        // The messaging token is requested only in debug mode and only when the store is not
        // Store.HUAWEI.
        if (Config.debugMode && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> logFirebaseToken(tokenTask));
        }
        // Any failure reading the license state is reported and does not stop the rest of the
        // load.
        try {
            Analytics.putProperty("subscription_powered", TextUtils2.boolToString(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()));
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // The flag is fixed at false, so NativeCrashConfig.disabled is always set to true here.
        boolean isNativeCrashDevice = false;
        Logger.info("isNativeCrashDevice=" + isNativeCrashDevice);
        NativeCrashConfig.disabled = !isNativeCrashDevice;
        // The listener is added after start, and the values are applied once right away, so they
        // take effect even if no change event ever arrives.
        YoModel.remoteConfig.start();
        YoModel.remoteConfig.onChange.add(this.remoteConfigListener);
        applyRemoteConfig();
        if (YoModel.isFree()) {
            this.adManager.dispose();
        }
        // Overrides the promo drawables of two built-in landscapes by their ids.
        LandscapeInfoCollection.get("com.yowindow.station").getManifest().drawableId = R.drawable.station_promo_512;
        LandscapeInfoCollection.get("com.yowindow.ocean").getManifest().drawableId = R.drawable.ocean_promo_512;
        this.lifecycleTasks = new Material();
        this.lifecycleTasks.start();
        YoModel yoModel = YoModel.INSTANCE;
        yoModel.getLicenseManager().start();
        WeatherManager.getCache().onSaveTaskLaunch.add(this.saveTaskListener);
        LocationManager lm = this.model.getLocationManager();
        this.refreshHandler = new RefreshHandler();
        this.appSetup = new AppSetup();
        this.appSetup.start();
        YoModel.options.onChange.add(this.optionsChangeListener);
        YoModel.options.onSaveTaskLaunch.add(this.saveTaskLaunchListener);
        lm.repository.getWriteTransactionTask().onStartSignal.add(this.writeTransactionListener);
        // The debug option wins when it is set; otherwise the default for the current store is
        // used.
        this.locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
        if (this.locationServiceId == null) {
            this.locationServiceId = getDefaultLocationService();
        }
        LocationMonitor ls = this.platformFactory.createLocationService(this.application, this.locationServiceId);
        lm.getGeoLocationMonitor().setLocationService(ls);
        // True only when the ongoing notification is enabled, its temperature option is on and the
        // system allows notifications; the result is logged as "true" or "false".
        boolean notificationReady = false;
        if (NotificationOptions.isOngoingNotificationEnabled() && NotificationOptions.temperatureOptions.isEnabled() && NotificationManagerCompat.from(AppHolder.getHost().getContext()).areNotificationsEnabled()) {
            notificationReady = true;
        }
        Map<String, String> map = new HashMap<>();
        map.put("displayed", TextUtils2.boolToString(notificationReady));
        Analytics.logEvent("temperature_notification", map);
        lm.selectLocation("#home", true);
        this.sessionStore = new WeatherDownloadScheduler();
        YoModel.start();
        // Ad unit ids are picked from the store and network. For rewarded and native ads the
        // getToUseMyTargetNetwork check runs last, so it overrides the store choice, e.g.
        // Store.HUAWEI with that flag set ends with the MyTarget value. Interstitial ids depend
        // only on the store.
        if (YoModel.isFree()) {
            GdprController gdpr = AdsManager.consent.getAdHost();
            YoAdvertising ad = YoModel.ad;
            ad.gdprController = gdpr;
            String rewardedId = Config.logEnabled ? "ca-app-pub-3940256099942544/5224354917" : "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
            if (YoModel.store == Store.HUAWEI) {
                rewardedId = Config.logEnabled ? "testx9dtjwj8hp" : "YOUR_HUAWEI_REWARDED_AD_ID";
            }
            if (ad.getToUseMyTargetNetwork()) {
                rewardedId = Config.logEnabled ? "45101" : "YOUR_MYTARGET_REWARDED_SLOT_ID";
            }
            ad.rewardedVideoOwner = new RewardedVideoOwner(rewardedId, gdpr);
            String interstitialId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
            if (YoModel.store == Store.HUAWEI) {
                interstitialId = Config.logEnabled ? "testb4znbuh3n2" : "YOUR_HUAWEI_INTERSTITIAL_AD_ID";
            }
            ad.interstitialOwner = new InterstitialAdOwner(interstitialId, gdpr);
            // Native ids switch on YoAdvertising.IS_TESTING, while rewarded and interstitial ids
            // switch on Config.logEnabled.
            boolean testing = YoAdvertising.IS_TESTING;
            String nativeSplashId = testing ? "ca-app-pub-3940256099942544/2247696110" : "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
            if (YoModel.store == Store.HUAWEI) {
                nativeSplashId = testing ? "testy63txaom86" : "YOUR_HUAWEI_NATIVE_AD_ID";
            }
            if (ad.getToUseMyTargetNetwork()) {
                nativeSplashId = testing ? "6590" : "YOUR_MYTARGET_NATIVE_SLOT_ID";
            }
            ad.nativeSplashOwner = new AdSlot(nativeSplashId, gdpr);
            if (this.adManager != null) {
                yoModel.getLicenseManager().billingModel = BillingModel.DEFAULT;
            }
        }
        this.model.purgeUnusedLocations();
        if (Config.debugMode) {
            updateWeatherData();
        }
        this.weatherDataSource = new WeatherDataSource();
        // getCacheManager creates the WidgetHost on first use if nothing has done so yet.
        getCacheManager().start();
        this.notificationHelper = new LandscapeNotificationController(this.application);
        // In TV mode the landscape notification controller is created but not started.
        if (!DeviceQuirks.tvMode) {
            this.notificationHelper.start();
        }
        this.updateManager = new AlarmState();
        this.alarmScheduler = new RainNotificationController(this.application);
        // In TV mode the rain worker and the unique temperature-check work are cancelled rather
        // than started, which clears anything left scheduled from before.
        if (DeviceQuirks.tvMode) {
            WeatherUpdateWorker.cancel(this.application);
        } else {
            this.alarmScheduler.start();
        }
        this.widgetUpdater = new ValreFenNotificationController(this.application);
        if (DeviceQuirks.tvMode) {
            androidx.work.WorkManager.getInstance(this.application).cancelUniqueWork("temperature_change_check");
        } else {
            this.widgetUpdater.start();
        }
        // Posted so the ongoing-notification controller and download scheduler start after the
        // rest of this main-thread pass.
        AppHolder.getHost().getMainThread().post(() -> resumeBackgroundWork());
        if (this.loadTracingEnabled) {
            Debug.stopMethodTracing();
        }
    }

    /**
     * Pushes three remote values into the location, download and weather settings; it runs at load
     * and again on every remote config change.
     */
    private void applyRemoteConfig() {
        this.model.getLocationManager().setTransientWeatherRadiusMeters(YoModel.remoteConfig.getLongParameter("transient_weather_radius_meters"));
        FeatureFlags.setServerAccessLock(YoModel.remoteConfig.getServerAccessLock());
        WeatherManager.firstHomeProviderIsDefault = YoModel.remoteConfig.getBoolean("first_home_weather_provider_is_default");
    }

    // returns an error when the runtime's float NaN handling is broken
    private Exception runNanSelfTest() {
        float f1 = Float.NaN;
        if (Float.isNaN(f1)) {
            return null;
        }
        return new RuntimeException("NaN test failed");
    }

    /**
     * Checks resources in a fixed order and returns the name of the first one that is missing,
     * e.g. "ic_yowindow" when the settings icon loads but the next one does not. An exception also
     * returns the name being checked at that moment. The raw atlas is found by name, and
     * getIdentifier returns 0 when it is absent. A null result means all were found.
     */
    private String checkIconResources() {
        String elementName = "settings";
        try {
            if (ContextCompat.getDrawable(this.application, R.drawable.ic_settings_grey600_24dp) == null) {
                return elementName;
            }
            elementName = "ic_yowindow";
            if (ContextCompat.getDrawable(this.application, R.drawable.ic_yowindow) == null) {
                return elementName;
            }
            elementName = "weatherIcon";
            if (ContextCompat.getDrawable(this.application, R.drawable.weather_icons_color_large_01) == null) {
                return elementName;
            }
            elementName = "temperatureIcon";
            if (ContextCompat.getDrawable(this.application, R.drawable.t0) == null) {
                return elementName;
            }
        } catch (Exception e) {
            return elementName;
        }
        String packageName = getContext().getPackageName();
        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", packageName) == 0) {
            return "uiAtlas";
        }
        return null;
    }

    private void setDebugWeather() {
        MomentWeather weather = new MomentWeather();
        YoModel.debugWeather = weather;
    }

    /**
     * Created lazily, so callers before or after onModelLoaded share the same WidgetHost.
     */
    public WidgetHost getCacheManager() {
        if (this.cacheManager == null) {
            this.cacheManager = new WidgetHost(this.application);
        }
        return this.cacheManager;
    }

    /**
     * May be called only once; a second assignment throws IllegalStateException. It must happen
     * before the load task finishes, because onModelLoaded requires the model.
     */
    public void setModel(LocationCache locationCache) {
        Logger.info("Host.init(), model=" + locationCache);
        if (this.model == null) {
            this.model = locationCache;
            Logger.info("Host.init(), myModel=" + this.model + ", this=" + this);
            return;
        }
        throw new IllegalStateException("myModel is already assigned");
    }

    /**
     * False before startModelLoad and while the task is still running.
     */
    public boolean isModelLoaded() {
        if (this.modelLoadTask == null || !this.modelLoadTask.isFinished()) {
            return false;
        }
        return true;
    }

    /**
     * The configuration handler always sees the new config first. Orientation listeners and
     * night-mode callbacks fire only when their value actually changes, and a night-mode change
     * also updates the widgets.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.warn("Host", "onConfigurationChanged");
        this.configurationHandler.apply(newConfig);
        int newOrientation = newConfig.orientation;
        // Listeners hear only real changes; a landscape-to-portrait change passes true.
        if (newOrientation != this.orientation) {
            this.orientation = newOrientation;
            for (OrientationListener listener : this.orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
        // 0x21 masks to 0x20 and counts as night, while 0x11 masks to 0x10 and does not.
        boolean wasNightMode = (Configuration.UI_MODE_NIGHT_MASK & this.uiMode) == Configuration.UI_MODE_NIGHT_YES;
        if (wasNightMode != ConfigurationKt.isNightMode(newConfig)) {
            Logger.infof("Host", "nightModeChanged: %b", Boolean.valueOf(!wasNightMode));
            this.uiMode = newConfig.uiMode;
            getCacheManager().updateWidgets();
            this.nightModeCallbacks.dispatchEmpty();
        }
    }

    /**
     * The first call creates the task, hooks onModelLoaded to its finish and starts it. If the
     * task has already finished, the callback runs synchronously before returning. Otherwise it is
     * queued once for the finish signal. The isStarted check starts a task that exists but has not
     * started yet.
     */
    public HostLoadTask startModelLoad(Callback2 onFinishCallback) {
        MiscHelper.flushCache();
        if (this.modelLoadTask == null) {
            HostLoadTask task = new HostLoadTask();
            this.modelLoadTask = task;
            task.onFinishCallback = event -> onLoadTaskFinished(event);
            this.modelLoadTask.start();
        }
        if (this.modelLoadTask.isFinished()) {
            if (onFinishCallback != null) {
                onFinishCallback.run();
            }
            return this.modelLoadTask;
        }
        if (onFinishCallback != null) {
            this.modelLoadTask.onFinishSignal.addOnce(event -> runOnFinish(onFinishCallback, event));
        }
        if (!this.modelLoadTask.isStarted()) {
            this.modelLoadTask.start();
        }
        return this.modelLoadTask;
    }

    /**
     * Only a session ended from an activity updates lastActiveTime. activeCallbacks fire when the
     * count reaches zero, e.g. with two sessions open the first end (2 to 1) is silent and the
     * second (1 to 0) dispatches.
     */
    public void onSessionEnd(boolean fromActivity) {
        if (fromActivity) {
            this.lastActiveTime = DateTimeUtil.now();
        }
        this.activeCount--;
        if (this.activeCount == 0) {
            this.activeCallbacks.dispatch(null);
        }
    }

    /**
     * activeCallbacks fire only on the 0 to 1 transition, so listeners hear just the switch from
     * idle to active.
     */
    public void onSessionStart() {
        this.activeCount++;
        if (this.activeCount == 1) {
            this.activeCallbacks.dispatch(null);
        }
    }

    public void clearPaused() {
        if (this.paused) {
            this.paused = false;
        }
    }

    public void setPaused() {
        if (!this.paused) {
            this.paused = true;
        }
    }

    /**
     * Returns "huawei_fused" for Store.HUAWEI and "google_fused" for every other store.
     */
    public static String getDefaultLocationService() {
        Store st = YoModel.store;
        if (st.equals(Store.HUAWEI)) {
            return "huawei_fused";
        }
        return "google_fused";
    }

    private void enableNotificationService() {
        OngoingNotificationService.enabled = true;
    }

    /**
     * The result is not returned; the constructor stores the instance in the static fields.
     */
    public static void create(HostApplication application) {
        new AppHost(application);
    }

    /**
     * True as soon as the constructor has published the instance, even if initError is set.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    private void onRemoteConfigChanged(Object o) {
        applyRemoteConfig();
    }

    private static void onEmptyEvent(rs.lib.mp.event.Event e) {
    }

    private void onLoadTaskFinished(rs.lib.mp.task.TaskEvent e) {
        onModelLoaded(e.getTask());
    }

    private static void runOnFinish(Callback2 onFinishCallback, rs.lib.mp.event.Event e) {
        onFinishCallback.run();
    }

    /**
     * Only installs an empty MomentWeather as the debug weather, and is called only in debug mode.
     */
    private void updateWeatherData() {
        setDebugWeather();
    }

    public app.items.ItemStore getItemStore() {
        return this.itemStore;
    }

    public Layer getStartupTasks() {
        return this.startupTasks;
    }

    public BillingController getAdManager() {
        return this.adManager;
    }

    public Context getContext() {
        return this.application;
    }

    public WeatherDownloadScheduler getSessionStore() {
        return this.sessionStore;
    }

    public ConfigurationHandler getConfigHandler() {
        return this.configurationHandler;
    }

    public LocationCache getModel() {
        return this.model;
    }

    public OngoingNotificationServiceController getOngoingNotificationServiceController() {
        return this.ongoingNotificationServiceController;
    }

    public RainNotificationController getRainNotificationController() {
        return this.alarmScheduler;
    }

    public ReadinessGate getModelAccess() {
        return this.taskRunner;
    }

    public RainNotificationController getAlarmScheduler() {
        return this.alarmScheduler;
    }

    public ValreFenNotificationController getWidgetUpdater() {
        return this.widgetUpdater;
    }

    public long getLastActiveTime() {
        return this.lastActiveTime;
    }

    public WeatherDataSource getWeatherDataSource() {
        return this.weatherDataSource;
    }

    public boolean isActive() {
        return this.activeCount != 0;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Held in a HashSet, so adding the same listener twice keeps one entry and the notification
     * order is not defined.
     */
    public void addOrientationListener(OrientationListener l) {
        this.orientationListeners.add(l);
    }

    public void removeOrientationListener(OrientationListener l) {
        this.orientationListeners.remove(l);
    }

    /**
     * Posts to the main thread first, so the workWatcher check and the callback both happen there.
     */
    public void runWhenWorkFinished(Function0<Unit> callback) {
        AppHolder.getHost().getMainThread().post(() -> waitForWork(callback));
    }

    public AlarmState getUpdateManager() {
        return this.updateManager;
    }

    public ActivityCallbacks getActivityCallbacks() {
        return this.activityCallbacks;
    }
}
