/*
 * Holds the app-wide model: the shared managers, repositories and edition/store flags, plus the
 * startup sequence that loads them. Callers get the single LoadTask through requestAccess or
 * buildAsyncAccess. The LoadTask queues location, landscape, strings and options loading, then a
 * final step that handles a first launch, builds networking and sets up the server hosts through
 * initYoServers. initYoServers chooses hosts from Config flags, debug options, a system property
 * and a random pick, and fills the shared YoServer params that LandscapeServer defaults are built
 * from.
 */
package yo.lib.mp.model

import app.core2.Analytics
import app.core2.Config
import app.core2.KeyValueStore.NullKeyValueStore
import app.core2.TaskGate
import app.core2.getWorkerThread
import app.core2.logInfo
import platform.Platform
import env.Settings
import kotlin.random.Random
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.InvokeTask
import i18n.Strings
import units.UnitSystems
import app.util2.MiscHelper
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather

object YoModel {
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val SERVER_CLIENT_ID = "android"
    const val LOCATION_BETA_SERVER_NAME = "beta_location"
    const val BETA_SERVER_NAME = "beta"
    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L
    @JvmField
    var debugWeather: MomentWeather? = null
    @JvmField
    var debugSeasonId: String? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException;
     * LoadTask.doInit assigns it when nothing has yet.
     */
    lateinit var options: Options
    /**
     * One shared instance, so every caller of requestAccess waits on the same load rather than
     * starting another.
     */
    var loadTask: LoadTask = LoadTask()
    @JvmStatic
    val settings = Settings
    @JvmField
    var remoteConfig = YoRemoteConfig(NullKeyValueStore())

    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager()
    val licenseManager = LicenseManager()
    @JvmField
    val landscapeRepo = LandscapeRepository()
    val showcaseRepo = LandscapeShowcaseRepository()
    val appdataRepo = AppdataRepository()
    val radar = YoRadar()

    @JvmField
    val ad = YoAdvertising()

    @JvmField
    var edition = Edition.UNLIMITED
    @JvmField
    var store = Store.PLAY_STORE
    @JvmField
    var avoidStoreLinking = false

    @JvmField
    val SUPPORTED_LANGUAGES = arrayOf("en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu", "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it", "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt", "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be")

    @JvmStatic
    val isFree: Boolean
        get() = edition == Edition.FREE

    /**
     * Calls getWorkerThread and discards its result, then hands back the shared load task.
     */
    fun requestAccess(): LoadTask {
        getWorkerThread()
        return loadTask
    }

    /**
     * Each call wraps the load in a new CompositeTask and gate, but all of them share the one
     * LoadTask.
     */
    @JvmStatic
    fun buildAsyncAccess(): TaskGate {
        val task = CompositeTask()
        task.add(requestAccess())
        return TaskGate(task);
    }

    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
    }

    /**
     * Host choice, traced: with crash reporting on, the beta host is used, or
     * DebugOptions.serverUrl when it is set. Internal builds with logging replace both the URL and
     * the client id. The yo.serverUrl property overrides the result for both weather and location
     * servers.
     */
    fun initYoServers() {
        val serverName = randomiseYoServerName()
        var serverUrl = "https://" + (if (Config.crashReportingEnabled) BETA_SERVER_NAME else serverName) + ".skyview.example"
        if (Config.crashReportingEnabled) {
            val debugServerUrl = DebugOptions.serverUrl
            if (debugServerUrl != null) {
                serverUrl = debugServerUrl
            }
        }

        // With no stored client id, an empty id is sent.
        var clientId = GeneralSettings.clientId ?: ""

        val platform = Platform
        if (platform.isInternal() && Config.logEnabled) {
            serverUrl = "http://mobile1.skyview.example"
            clientId = "devuser"
        }

        // The yo.serverUrl setting points the weather and location servers at another host,
        // such as the stand-in server of a run or a test.
        val serverUrlSetting: String? = System.getProperty("yo.serverUrl")
        YoServer.instantiate(serverUrlSetting ?: serverUrl, clientId)
        YoServer.version = 2
        val params = YoServer.params
        params.put("client", SERVER_CLIENT_ID)
        params.put("build", platform.buildNumber())
        if (YoModel.store == Store.HUAWEI) {
            params.put("hms", null)
        }

        // Built from params after the client, build and optional hms entries are put, so those
        // entries are part of the landscape defaults.
        LandscapeServer.defaultParams = MiscHelper.copyMap(params)
        val locationName = randomiseLocationServerName()
        // The location beta host is used only when crash reporting is on and logging is off.
        // Otherwise the randomly chosen location host is used.
        serverUrl = "https://${if (Config.crashReportingEnabled && !Config.logEnabled) LOCATION_BETA_SERVER_NAME else locationName}.skyview.example"

        YoServer.locationServerUrl = serverUrlSetting ?: serverUrl
    }

    /**
     * nextDouble lies in [0, 1), so each of the four names has a quarter chance. For example, 0.1
     * gives SERVER_NAME2, 0.6 gives SERVER_NAME4 and 0.8 gives SERVER_NAME1.
     */
    private fun randomiseYoServerName(): String {
        val value = Random.nextDouble()
        return if (value < 0.25) {
            SERVER_NAME2
        } else if (value < 0.5) {
            SERVER_NAME3
        } else if (value < 0.75) {
            SERVER_NAME4
        } else {
            SERVER_NAME1
        }
    }

    /**
     * Picks either location host with equal chance.
     */
    private fun randomiseLocationServerName(): String {
        return if (Random.nextDouble() < 0.5) {
            LOCATION_SERVER_NAME1
        } else {
            LOCATION_SERVER_NAME2
        }
    }

    /**
     * Startup load, marked not cancellable. Children are added in a fixed order, with the
     * networking and server setup step last.
     */
    class LoadTask: CompositeTask() {
        override fun doInit() {
            isCancellable = false
            add(InvokeTask {
                logInfo("launchCount=" + YoModel.settings.get("launchCount"))
            }, false, "successive")
            add(YoModel.locationManager.loadTask)
            add(YoModel.landscapeRepo.loadTask)
            // The strings load is added only when Strings exposes a task.
            Strings.task?.let { task ->
                add(task, true)
            }

            // An Options instance assigned earlier is kept. One is created here only if none
            // exists.
            if (!YoModel::options.isInitialized) {
                YoModel.options = Options()
            }
            add(YoModel.options.loadTask)

            add(InvokeTask {
                // A missing installVersion marks a first launch. handleFirstLaunch stores it, so
                // later launches skip this branch.
                if (GeneralOptions.installVersion == null) {
                    handleFirstLaunch()
                }

                // Networking is built before the servers are set up, and after debugMode is set
                // so the clients built here read it.
                if (Platform.isInternal() && Config.logEnabled) {
                    Config.debugMode = true
                }
                YoModelHelper.initNetworking()

                YoModel.initYoServers()
                val platform = Platform
                if (platform.isInternal() && Config.logEnabled) {
                    // Internal builds with logging overwrite the client and build entries that
                    // initYoServers put.
                    val params = YoServer.params
                    // Internal builds report a fixed client and build
                    params.put("client", SERVER_CLIENT_ID)
                    params.put("build", "2.31.3")
                    logInfo("params.client=" + params.get("client"))
                }
            }, false, "successive")
        }

        /**
         * Saves the install version before setting units and logging the analytics event.
         */
        private fun handleFirstLaunch() {
            GeneralOptions.installVersion = Platform.packageVersion()
            firstLaunchInitUnitSystem()
            Analytics.logEvent("host_first_launch", null)
        }

        /**
         * Applies the default unit system, then invalidates options so the change is picked up.
         */
        private fun firstLaunchInitUnitSystem() {
            val unitSystemId = UnitSystems.defaultSystemId
            UnitSystems.setSystem(unitSystemId)
            YoModel.options.invalidate()
        }
    }
}
