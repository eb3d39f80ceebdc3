/*
 * Hosts the app's main screen in a HostActivity dock and picks its start fragment: a TV fragment,
 * a location onboarding flow, or the main fragment. It forwards lifecycle, key, configuration,
 * menu, permission and new-intent events to that fragment, and republishes some of them through
 * EventSignal fields. In onPreCreate it sets up edge-to-edge drawing. If the activity is not the
 * task root and was not launched by the alarm action, it finishes itself and relaunches in a
 * cleared task; createFragment then builds nothing for that redirecting instance. Alarm launches
 * turn the screen on, show over the lock screen and take a shared wake lock, which onPreDestroy
 * releases. A companion instance counter and root-launch flag are shared by all instances.
 */
package yo.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import app.util3.Utils
import app.core2.Analytics
import app.core2.Config
import app.core2.CrashReporter
import app.core2.writeLog
import app.activity.HostActivity
import app.display.clearDismissKeyguardFlag
import app.display.disableShowWhenLocked
import app.display.disableTurnScreenOn
import app.display.dismissKeyguard
import app.display.enableShowWhenLocked
import app.display.enableTurnScreenOn
import app.core.AppHost
import input.KeyEventInput
import app.activity.BaseFragment
import landscape.ConfigurationEvent
import app.landscape.MainFragment
import location.permission.LocationPermissions
import app.location.onboarding.LocationOnboardingController
import app.permission.PermissionUiController
import app.time.DateTimeUtil
import platform.Platform
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.InputEvent
import log.Logger
import app.device.DeviceQuirks
import app.util4.IntentUtils
import app.util4.isSupported
import wakelock.WakeLockController
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.GeneralSettings
import yo.tv.TvFragment

class MainActivity : HostActivity<Fragment>(AppHost.getInstance().modelAccess, R.id.dock) {
    /**
     * Dispatched from onConfigurationChanged after the superclass has handled the change.
     */
    val configurationFlow = EventSignal<ConfigurationEvent>()
    /**
     * pauseFlow and resumeFlow carry no payload; they are dispatched with null from onPause and
     * onResume.
     */
    private val pauseFlow = EventSignal<Any>()
    private val resumeFlow = EventSignal<Any>()
    /**
     * Receives each key-down event before the superclass handles it, timed by the event's down
     * time.
     */
    val keyEventFlow = EventSignal<InputEvent>()

    /**
     * Non-null only while location onboarding runs; it is stopped and cleared when its result
     * arrives and again in onPreDestroy.
     */
    var onboarding: LocationOnboardingController? = null
        private set

    /**
     * Starts as true so that the first onResume passes its guard; onResume skips a repeat call
     * while already resumed.
     */
    private var paused = true

    private val wakeLock = WakeLockController.instance
    val permissionHelper = PermissionUiController(this)

    /**
     * The alarm that started this activity; the main window rings it.
     */
    var alarmIntent: Intent? = null
        private set

    private var destroyed = false
    /**
     * Set when this instance finishes itself to relaunch; it suppresses fragment creation and
     * skips the root-launch reset on destroy.
     */
    private var redirecting = false

    init {
        immersiveEnabled = false
    }

    private fun releaseOnboarding() {
        onboarding?.stop()
        onboarding = null
    }

    /**
     * A TV device gets TvFragment. Otherwise onboarding needs all five conditions: not yet seen,
     * pre-M or no location permission, the feature flag allows it, the remote
     * "location_onboarding" flag is true, and there is no fixed home id. For example, on Android
     * M+ with location permission already granted, MainFragment is returned.
     */
    private fun chooseStartFragment(): Fragment {
        if (DeviceQuirks.isTv) {
            return TvFragment()
        }
        val needOnboarding =
            !GeneralSettings.isLocationOnboardingSeen &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !LocationPermissions.instance.hasLocationPermission()) &&
            Platform.FeatureFlags.isOnboardingAllowed() &&
            YoModel.remoteConfig.getBoolean("location_onboarding") &&
            YoModel.locationManager.fixedHomeId == null
        // Logged independently of the onboarding decision, whenever no fixed home is defined on M+
        // and the remote config was downloaded.
        if (!YoModel.locationManager.isFixedHomeDefined() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && YoRemoteConfig.wasDownloaded()) {
            Analytics.logEvent("onboarding_perms_rcd", null)
        }
        if (needOnboarding) {
            val controller = LocationOnboardingController(this)
            Utils.failIfTrue(controller.isCompleted(), "Already started")
            // Whatever Boolean the controller reports, it swaps in MainFragment and then stops the
            // controller.
            controller.resultSignal.addListener(object : EventListener<Boolean> {
                override fun onEvent(e: Boolean?) {
                    showMainFragment()
                    releaseOnboarding()
                }
            })
            val fragment = controller.createFragment()
            onboarding = controller
            // Marked as seen before start, so later launches skip onboarding even if this one is
            // never finished.
            GeneralSettings.isLocationOnboardingSeen = true
            controller.start()
            return fragment
        }
        return MainFragment()
    }

    /**
     * Null once destroyed; otherwise the hosted fragment cast with as, which throws for a non-null
     * fragment of another type, so callers check the type first.
     */
    private val homeFragment: BaseFragment?
        get() =
            if (destroyed) null else fragment as BaseFragment?

    private fun showMainFragment() {
        replaceFragment(MainFragment())
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onPreCreate(bundle: Bundle?) {
        if (DeviceQuirks.isTv) {
            setTheme(R.style.YoTvTheme)
        }

        // Records alarmIntent from the launching intent before any redirect decision.
        handleIntent(intent)

        // Draws behind the system bars with a transparent status bar and into short-edge cutouts
        // on P+; before R the legacy layout flags are set as well.
        if (isSupported) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            window.statusBarColor = Color.TRANSPARENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        val isTaskRoot = isTaskRoot
        val isAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.action
        if (!isTaskRoot) {
            // Not the task root: relaunch as a fresh task, unless started by an alarm
            if (!isAlarm) {
                redirecting = true
                Logger.log("MainActivity.doBeforeCreate(): + $intent")
                Logger.log("MainActivity.doBeforeCreate(): finishing ... ")
                // Before finishing, read access to the data URI is granted to the app's own
                // package; a failure is reported and the relaunch still proceeds.
                val uri = intent.data
                if (uri != null) {
                    try {
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CrashReporter.logException(e)
                    }
                }

                // The new instance starts with FLAG_ACTIVITY_CLEAR_TASK and the copied intent
                // contents; the return skips clearing isRootLaunch.
                finish()
                val startIntent = Intent(this, MainActivity::class.java)
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                IntentUtils.copyIntent(intent, startIntent)
                startActivity(startIntent)
                return
            }
        }
        // Cleared only by a non-redirecting instance, matching the reset in onPreDestroy.
        isRootLaunch = false
        if (isAlarm) {
            acquireAlarmWakeLock()
        }
    }

    override fun onHostCreate(bundle: Bundle?) {
        setContentView(R.layout.main_activity)
        Logger.debug("MainActivity", "doCreate: ourInstanceCounter=$instanceCounter")
        // Counts created, not yet destroyed instances across the process; decremented in
        // onPreDestroy.
        instanceCounter++
        if (Config.logEnabled) {
            // This debug extra is read only when logging is enabled.
            if (intent.getBooleanExtra("DEV_DC_ENABLED", false)) {
                Logger.info("MainActivity", "doCreate: DEV_DC_ENABLED!")
                Config.vibrationEnabled = true
                Logger.verbose = true
            }
        }
    }

    /**
     * Returns null for a redirecting instance, since it is already finishing; otherwise the
     * session count rises once per created start fragment.
     */
    override fun createFragment(bundle: Bundle?): Fragment? {
        return if (this.redirecting) {
            null
        } else {
            GeneralSettings.activitySessionCount++
            val fragment = chooseStartFragment()
            writeLog("MainActivity", "doCreateFragment: $fragment")
            fragment
        }
    }

    override fun onPreDestroy() {
        Logger.info("MainActivity", "doDestroy: ourInstanceCounter=$instanceCounter")
        instanceCounter--
        if (wakeLock.isHeld()) {
            wakeLock.release()
        }
        if (instanceCounter == 0 && wakeLock.isHeld()) {
            if (Config.crashReportingEnabled) {
                throw IllegalStateException("Wake lock NOT released")
            } else {
                CrashReporter.logException(IllegalStateException("Wake lock NOT released"))
            }
        }
        destroyed = true
        // A redirecting instance never cleared isRootLaunch, so restoring it would be wrong; only
        // an instance that cleared it resets it.
        if (!redirecting) {
            isRootLaunch = true
            GeneralSettings.appDestroyTimestamp = DateTimeUtil.now()
        }
        onboarding?.stop()
        onboarding = null
    }

    /**
     * Turns the screen on, keeps it on, shows over the lock screen, dismisses the keyguard, allows
     * locking while the screen is on, and then takes the wake lock; releaseAlarmWakeLock undoes
     * each step in the same order.
     */
    fun acquireAlarmWakeLock() {
        enableTurnScreenOn()
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableShowWhenLocked()
        dismissKeyguard()
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.acquire()
    }

    fun releaseAlarmWakeLock() {
        Logger.log("$this.releaseAlarmWakeLock()")
        disableTurnScreenOn()
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        disableShowWhenLocked()
        clearDismissKeyguardFlag()
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.release()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log("MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    /**
     * The first handler to claim the back press wins: onboarding, then nothing when no fragment is
     * hosted, then MainFragment's consumesBack. After that, a paused activity finishes directly
     * and a running one uses the default handling.
     */
    override fun onBackPressed() {
        if (onboarding?.onBackPressed() == true) {
            return
        }
        if (fragment == null) {
            return
        }
        if (fragment is MainFragment) {
            if (homeFragment?.consumesBack() == true) {
                return
            }
        }
        if (paused) {
            finish()
            return
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationFlow.dispatch(ConfigurationEvent(newConfig))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyEventFlow.dispatch(KeyEventInput(event, event.downTime))
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents reach the home fragment only while it is attached to an activity;
        // alarmIntent is not updated here.
        if (fragment != null && fragment is BaseFragment) {
            if (homeFragment?.activity != null) {
                homeFragment?.handleNewIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
        pauseFlow.dispatch(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        if (fragment != null && fragment is BaseFragment) {
            homeFragment?.onHostResume()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results go to permissionHelper only when it registered the request code; otherwise the
        // superclass gets them.
        if (permissionHelper.hasPendingCallback(requestCode)) {
            permissionHelper.onPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        super.onRestart()
        Logger.log("MainActivity.onRestart()")
    }

    override fun onResume() {
        super.onResume()
        if (!paused) {
            return
        }
        paused = false
        resumeFlow.dispatch(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (fragment is BaseFragment) {
            homeFragment?.setWindowFocus(hasFocus)
        }
    }

    fun isWakeLockHeld(): Boolean {
        return wakeLock.isHeld()
    }

    private fun handleIntent(intent: Intent) {
        if (AlarmStateManager.ACTION_ALARM_TRIGGERED == intent.action) {
            alarmIntent = intent
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The ⋮ menu's screens, which the main fragment opens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Hosts other than MainFragment, such as the TV fragment, fall back to the superclass;
        // true is returned only for the five handled item ids.
        val main = fragment as? MainFragment ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.locations -> main.openLocationSearch(false)
            R.id.weather -> main.openWeather()
            R.id.settings -> main.openSettings()
            R.id.help -> main.openHelp()
            R.id.about -> main.supportController.open()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun isPaused(): Boolean = paused

    /**
     * These fields are shared by every instance in the process. The init block enables vector
     * drawables from resources once, when the class loads.
     */
    companion object {
        private var instanceCounter = 0
        private var isRootLaunch = true

        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
