/*
 * Implements the Android main window on top of AppWindow. The init block connects event-bus
 * requests to screens, dialogs and activity actions: button taps, errors, hints, game results,
 * orientation changes, sharing, the options menu and debug pickers. Most handlers reach the
 * screens by casting fragment to MainFragment. Lifecycle overrides set the order: onPreload
 * prepares the scene's landscape controller and local time, then posts start on the worker thread;
 * onPreloadReady applies sound, license and weather refresh, sets the host, runs one-time digest
 * discards and may show a splash ad. Ad, promo and screenshot helpers are created on first
 * request, and onDisposed releases them, disposing GL-owned objects through glThread.
 */
package app.preload

import app.report.ReportWeatherDialog
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import app.activity2.PermissionCallback
import app.alarm.AlarmRinger
import ads.AdSlot as NativeSplashAdOwner
import app.base.AnalyticsConstants
import app.content.LandscapeSupport
import app.core2.Analytics
import app.core2.AppFlags
import app.core2.CrashReporter
import app.core2.ThreadRunnable
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.event.Signal
import app.gl.GlPixiRenderer as GlRenderer
import i18n.Strings as Translations
import app.landscape.LocalTimeOverride
import app.landscape.MainFragment
import app.landscape.NotificationConstants
import app.landscape.WindowHost
import app.locale.ScreenshotManager
import app.onboarding.NativeSplashController
import app.onboarding.SelectLandscapeTask
import app.onboarding.StartGuideController
import app.onboarding.TutorialHudSwipeController
import platform.Platform
import app.promo.PromoController
import app.render2.RenderController
import app.scale.TutorialInspectorTouchController
import yo.lib.mp.model.options.SoundOptions
import app.thread.checkMainThread
import app.time.DateTimeUtil
import app.widget2.NamedItemAdapter
import app.window.AppWindow
import app.window.GameController
import app.window.IntCallback
import app.window.WindowLandscape
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.app.view.ads.InterstitialController
import yo.app.view.ads.MainWindowBannerController
import yo.app.view.ads.NativeInterstitialController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions

/**
 * Subclasses supply permission requests and option handling. The context gives resources and
 * orientation, androidView anchors the popup menu, and clientItem is passed unchanged to
 * AppWindow.
 */
@SuppressLint("RtlHardcoded")
abstract class MainWindowBase(
    val context: Context,
    val androidView: View,
    clientItem: String
) : AppWindow(clientItem) {

    var lastItemId: String? = null

    /**
     * Assigned by subclasses through the protected setter. Every event handler and requireActivity
     * read it, so reaching them before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var fragment: Fragment
        protected set
    lateinit var container: ViewGroup
    /**
     * Set to true by onHostLoaded and never reset in this class.
     */
    private var hostLoaded = false
    /**
     * Dispatched with null from onHostLoaded.
     */
    val readyEvent = Signal<Any?>()
    val startEvent = Signal<Any?>()
    /**
     * Fired with null by onSplashDone.
     */
    private val splashDoneEvent = Signal<Any?>()
    var preloadEvent = Signal<Any?>()
    /**
     * Read once in onPreload: a nonzero localDay or localTime is pushed into the moment, and zero
     * leaves that part untouched, so it must be set before preloading to have any effect.
     */
    var localTimeOverride = LocalTimeOverride()

    /**
     * When set, the splash ad is shown once preloading is finished.
     */
    var splashAdPending = false

    /**
     * Backing field for requireScreenshotManager, filled on the first call and then reused.
     */
    private var dialogTasks: ScreenshotManager? = null

    /**
     * Backing field for requirePromoController, filled on the first call and then reused.
     */
    private var bannerController: PromoController? = null
    /**
     * Set by createMainBanner; onDisposed disposes it and sets it to null.
     */
    private var mainBannerController: MainWindowBannerController? = null
    /**
     * Filled lazily by requireInterstitialController and nulled in onDisposed after disposal, so
     * outside readers must handle null.
     */
    var interstitialController: InterstitialController? = null
        private set
    /**
     * Built from the MainFragment on the first requireNativeInterstitialController call.
     */
    private var nativeInterstitialController: NativeInterstitialController? = null
    /**
     * Reading this forces the lazy holder, exactly as getSplashController does.
     */
    val nativeSplashController: NativeSplashController
        get() = nativeSplashHolder.value
    private var statusController: TutorialInspectorTouchController? = null
    private var loadingController: TutorialHudSwipeController? = null

    /**
     * The lazy holders let onDisposed ask isInitialized() and skip tearing down controllers that
     * were never created.
     */
    private val nativeSplashHolder = lazy { NativeSplashController(this) }
    private val statusHolder = lazy { TutorialInspectorTouchController(this) }
    private val loadingHolder = lazy { TutorialHudSwipeController(this) }
    /**
     * A value of -1 means no hold. handleIntent sets it to now plus five minutes for a
     * notification main intent, and while any other value is held reloadWeatherOnEntrance does
     * nothing. onResume2 resets it to -1 once the clock passes it. Example: with an intent at t, a
     * resume at t+2 min still skips the reload, while a resume at t+6 min clears the hold and
     * reloads.
     */
    private var lastResumeTime = -1L

    init {
        // Must be a StartGuideController, because openLandscape casts guideController back to that
        // type.
        guideController = StartGuideController(this)
        gameController = GameController(this)
        // Ignored while paused. In debug or test mode the tap opens the special screen and skips
        // analytics and option updates. Otherwise the tap is logged, recorded in GeneralOptions
        // and applied before the landscape organizer opens.
        eventBus.onLandscapeButtonClick {
            if (isPaused) return@onLandscapeButtonClick
            val t0 = (fragment as MainFragment)
            if (AppFlags.isDebug || AppFlags.isTestMode) {
                t0.tryOpenSpecialScreen()
                return@onLandscapeButtonClick
            }
            val map = HashMap<String, String>()
            map.put("name", "button_open_landscape")
            Analytics.logEvent(AnalyticsConstants.CATEGORY_ACTION, map)
            GeneralOptions.landscapeButtonTapped()
            YoModel.options.apply()
            t0.landscapeOrganizerController.open()
        }
        // The unlock screen always opens. The discount sale feature is marked seen only for a free
        // user in sale mode who has not seen it yet.
        eventBus.onSaleButtonClick {
            val t0 = (fragment as MainFragment)
            t0.unlockController.open()
            val model = YoModel
            val featureId = model.licenseManager.getDiscountSaleFeatureId()
            val saleModeSeen = featureId != null && GeneralOptions.wasFeatureSeen(featureId)
            val shouldShow = YoModel.isFree && model.licenseManager.isSaleMode && !saleModeSeen
            // shouldShow can be true while featureId is null, because saleModeSeen is then false.
            // The null check keeps null away from markFeatureSeen.
            if (shouldShow && featureId != null) {
                GeneralOptions.markFeatureSeen(featureId)
            }
        }
        eventBus.onWeatherButtonClick {
            val t0 = (fragment as MainFragment)
            t0.openWeather()
        }
        eventBus.onRadarButtonClick {
            val t0 = (fragment as MainFragment)
            t0.openRadar()
            // The radar feature is marked seen after the screen is asked to open.
            GeneralOptions.markFeatureSeen("radar")
        }
        eventBus.onSettingsButtonClick {
            val t0 = (fragment as MainFragment)
            t0.openSettings()
        }
        eventBus.onShareButtonClick {
            val t = (fragment as MainFragment)
            t.openShare()
        }
        eventBus.reportWeather {
            // The main screen's fragment or, on a TV, the TV's: whichever holds the window.
            ReportWeatherDialog().show(fragment.childFragmentManager, "ReportWeatherDialog")
        }
        // The dialog is built on the activity. It prefers the internal message and falls back to
        // the error message only when the internal one is null.
        eventBus.onError { error: RsError ->
            val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(Translations.get("Error"))
            var message = error.internalMessage
            if (message == null) {
                message = error.errorMessage
            }
            builder.setMessage(message)
            val dialog = builder.create()
            dialog.show()
        }
        // The return value says whether the request was handled. It is true only in debug or test
        // mode, after the special screen has been tried.
        eventBus.onSpecialScreenRequest {
            if (AppFlags.isDebug || AppFlags.isTestMode) {
                val t = (fragment as MainFragment)
                t.tryOpenSpecialScreen()
                true
            }
            else false
        }
        eventBus.onPelsaLixComplete {
            val title = Translations.get("You have found all the eggs!")
            // trimIndent drops the first and last blank lines and the shared indent. That leaves
            // the translated praise followed by one newline, so the reward text appended for free
            // users appears after a blank line.
            var text = """
            ${Translations.get("Good job.")}
            
            """.trimIndent()
            if (YoModel.licenseManager.isFree) {
                text += "\n" + Translations.get("Your reward") + " - " + Translations.format("No advertising for {0} days", "7")
            }
            val builder = AlertDialog.Builder(context)
            // The custom layout supplies title, description, button and image views; each is
            // looked up by id and cast.
            val view = LayoutInflater.from(context).inflate(R.layout.top_image_dialog_layout, null)

            (view.findViewById<View>(R.id.title) as TextView).text = title
            (view.findViewById<View>(R.id.description) as TextView).text = text
            builder.setView(view)
                .setCancelable(true)
            val dialog = builder.create()
            (view.findViewById<View>(R.id.button) as Button)
                .setOnClickListener { dialog.dismiss() }
            val image = view.findViewById<View>(R.id.image) as ImageView
            image.setImageDrawable(ResourcesCompat.getDrawable(fragment.resources, R.drawable.egg_hunt_512, null))
            image.setOnClickListener { dialog.dismiss() }
            // The egg image is visible in portrait or on any non-phone device, and hidden in
            // landscape on a phone.
            image.visibility = if (getOrientation() == Configuration.ORIENTATION_PORTRAIT || !Platform.isPhone()) View.VISIBLE else View.GONE
            // Touches outside do not close the dialog. The button, the image and back (the dialog
            // is cancelable) still do.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
        eventBus.onHint { hint: String ->
            val title = Translations.get("Idea")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                .setMessage(hint)
                .setCancelable(true)
            val dialog = builder.create()
            dialog.show()
        }
        eventBus.onPelsaLixRestartRequest {
            val title = Translations.get("Easter egg hunt")
            val message = Translations.get("Play again?")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
            val yes = Translations.get("Yes")
            builder.setPositiveButton(yes, { di, i ->
                val map = HashMap<String, String>()
                map.put("action", "restart")
                Analytics.logEvent("pelsaLix", map)
                // The restart runs on the GL thread after the analytics event, and is dropped if
                // disposal started before the post ran.
                glThread.post {
                    if (isDisposing) return@post

                    glView.landscapeView.landscapeContext.pelsaLixModel.restart() }
            })
            val dialog = builder.create()
            dialog.show()
        }
        eventBus.onFootballWon {
            val title = Translations.get("Football")
            // Same trimIndent layout as the egg hunt result: the praise line, then a blank line
            // before the reward shown to free users.
            var text = """
            ${Translations.get("You won!")}
            
            """.trimIndent()
            if (YoModel.licenseManager.isFree) {
                text += "\n" + Translations.get("Your reward") + " - " + Translations.format("No advertising for {0} days", "7")
            }
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton("OK", { dialog, which ->
                    dialog.dismiss()
                })
            val dialog = builder.create()
            // Only the OK button or back closes it, not a touch outside.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
        // Offers four intensities. A pick edits the debug weather's sky precipitation in place and
        // invalidates the weather controller on the GL thread.
        eventBus.onDebugPrecipitationRequest {
            var c = context
            var layoutInflater = c
                .getSystemService("layout_inflater") as LayoutInflater
            var view = layoutInflater.inflate(R.layout.simple_list_layout, null)
            var listView = view.findViewById<View>(R.id.list) as ListView
            listView.adapter = NamedItemAdapter(
                c, R.layout.simple_list_item, R.id.simple_list_item,
                arrayOf(
                    NamedItemAdapter.NamedItem("default", "default"),
                    NamedItemAdapter.NamedItem("light", "light"),
                    NamedItemAdapter.NamedItem("regular", "regular"),
                    NamedItemAdapter.NamedItem("heavy", "heavy")
                )
            )
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                var item = listView.adapter.getItem(position)
                var itemId = (item as NamedItemAdapter.NamedItem).itemId
                var weatherController = this.glModel.momentModel.weatherController
                // checkNotNull throws IllegalStateException when no debug weather is set.
                var p = checkNotNull(weatherController.getDebugWeather()).sky.precipitation
                var isDefault = itemId == "default"
                // "default" marks precipitation as not provided and keeps mode and intensity. Any
                // other pick clears the error, fills a missing mode with "snow" and sets intensity
                // to the item id. Example: picking "heavy" with mode null gives mode snow and
                // intensity heavy.
                p.error = if (isDefault) "notProvided" else null
                if (!isDefault) {
                    if (p.mode == null) {
                        p.mode = "snow"
                    }
                    p.intensity = itemId
                }
                this.glThread.post {
                    weatherController.invalidate()
                }
            }
            val builder = android.app.AlertDialog.Builder(c)
            builder.setView(view)
            val dialog = builder.create()
            dialog.show()
        }
        eventBus.onParallaxQualityRequest { quality: Int, callback: IntCallback ->
            val options = arrayOf<CharSequence>("Default", "1", "2", "3", "4", "5")
            val builder = android.app.AlertDialog.Builder(context)
            builder.setTitle("Parallax quality")
            // Quality -1 maps to row 0 ("Default"), and 1 to 5 map to the same row number. The
            // callback gets the reverse, so Default returns -1 and row 3 returns 3.
            builder.setSingleChoiceItems(options, if (quality == -1) 0 else quality) { dialog, which ->
                callback.call(if (which == 0) -1 else which)
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        }
        eventBus.onPortraitOrientationRequest {
            // Throws if the fragment is not attached to an activity.
            val activity = fragment.requireActivity()
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        eventBus.onUserOrientationRequest {
            val activity = fragment.requireActivity()
            activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_USER
        }
        eventBus.onAlert { title: String, message: String ->
            val fragment = (fragment as MainFragment)
            // Alerts go through the MainFragment's alert controller rather than a dialog built
            // here.
            fragment.alertController.showAlert(title, message)
        }
        eventBus.openMenu {
            // The ⋮ button tells of it on the GL thread; the menu opens on the main thread. The
            // activity has no action bar: its options menu shows as a popup over the window.
            getWorkerThread().post {
                // Skips the menu if disposal began before the post ran.
                if (isDisposing) return@post
                val activity = requireActivity()
                val popup = PopupMenu(activity, androidView, Gravity.END)
                // The popup is filled by the activity's own onCreateOptionsMenu, and clicks go to
                // onOptionsItemSelected, so it offers the same items and handling as the
                // activity's options menu.
                activity.onCreateOptionsMenu(popup.menu)
                popup.setOnMenuItemClickListener { activity.onOptionsItemSelected(it) }
                popup.show()
            }
        }
        eventBus.shareAction { subject: String, text: String ->
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            // A plain-text send intent; the subject is reused as the chooser title.
            requireActivity().startActivity(Intent.createChooser(intent, subject))
        }
        // A game is played in portrait; once it stops, the user's orientation comes back.
        eventBus.startAction { eventBus.onPortraitOrientationRequest() }
        eventBus.resumeAction { eventBus.onUserOrientationRequest() }
    }

    /**
     * Passed as the completion callback to both splash ad paths in showSplashAd.
     */
    private val splashCallback = Runnable {
    }

    /**
     * Added to the license manager's onChange in onPreloadReady and removed in onDisposed. Changes
     * arriving during disposal are ignored.
     */
    private val licenseListener = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            if (isDisposing) return
            onLicenseChange()
        }
    }

    /**
     * True when splash ads are disabled in debug options, or when mode is 1 with a guide task
     * running. It is also true when no native splash ad is loaded and the buy-unlimited timestamp
     * is set and younger than the remote timeout.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) return true
        if (mode == 1 && guideController.currentTask != null) {
            return true
        }

        if (!(YoModel.ad.nativeSplashOwner as NativeSplashAdOwner).isLoaded()) {
            val timestamp = AdsSettings.psiBuyUnlimitedTimestamp
            val delta = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            // The timeout is in seconds and is scaled to milliseconds. Example: a timeout of 600
            // and a timestamp set 300 s ago means skip. A loaded native ad never reaches this
            // check.
            if (!DateTimeUtil.isUnset(timestamp) && DateTimeUtil.now() < timestamp + delta * 1000L) {
                return true
            }
        }
        return false
    }

    /**
     * Discards the server-info digest of every stored location, logging id and name for each, then
     * applies the collection once at the end.
     */
    private fun discardDigestsForAllLocations() {
        logInfo("YoWindow.discardDigestsForAllLocations()...")
        val infos = LocationInfoCollection.getMap()
        for ((_, value) in infos) {
            val serverInfo = value.serverInfo
            logInfo("digest discarded: " + serverInfo.id + ", " + serverInfo.name)
            serverInfo.discardDigest()
        }
        LocationInfoCollection.apply()
    }

    private fun reloadCurrentWeatherOnEntrance() {
        // A remote timeout of -1 turns this reload off.
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (timeout == -1L) return
        val current = glModel.location.weather.current
        val currentTime = DateTimeUtil.now()
        val weatherGmt = current.downloadGmt
        // With no recorded download time nothing is reloaded.
        if (DateTimeUtil.isUnset(weatherGmt)) return
        // Reloads only when more than timeout ms have passed since the last download. Example:
        // with a timeout of 3,600,000, a download two hours ago reloads, and one thirty minutes
        // ago does not.
        if (timeout < (currentTime - weatherGmt)) {
            current.loadWeather(false, 300_000L, false)
        }
    }

    /**
     * Same rule as the current-weather reload, but keyed to the forecast's long-term download
     * time.
     */
    private fun reloadForecastWeatherOnEntrance() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) return
        val forecast = glModel.location.weather.forecast
        val currentTime = DateTimeUtil.now()
        val weatherGmt = forecast.downloadLongtermGmt
        if (DateTimeUtil.isUnset(weatherGmt)) return
        if (timeout < (currentTime - weatherGmt)) {
            forecast.loadWeather(false, 300_000L, false)
        }
    }

    private fun reloadWeatherOnEntrance() {
        // Does nothing while a hold from handleIntent is in place.
        if (lastResumeTime != -1L) return
        reloadCurrentWeatherOnEntrance()
        reloadForecastWeatherOnEntrance()
    }

    override fun onResume2() {
        // An expired hold is cleared first, so the reload below can run on this resume. Only a
        // started window reloads here; onPreloadReady also calls the reload.
        if (lastResumeTime != -1L && DateTimeUtil.now() > lastResumeTime) {
            lastResumeTime = -1L
        }
        if (isStarted) {
            reloadWeatherOnEntrance()
        }

    }

    /**
     * Resumes the GL surface and unpauses the renderer.
     */
    override fun onContentStart() {
        getRenderController().glSurfaceView.onResume()
        (controller.renderer as GlRenderer).setPaused(false)
    }

    override fun onContentStop() {
        (getRenderController().renderer as GlRenderer).setPaused(true)
        this.glThread.post {
            if (isDisposing) return@post

            getWorkerThread().post(PauseHostAction(this))
        }
    }

    override fun onPreloadReady() {
        // Asserts that it runs on the worker thread.
        getWorkerThread().assertThread()
        // Volume from the sound options is applied only when mode is 2.
        if (mode == 2) {
            val volume = SoundOptions.volume
            soundManager.volume = volume
        }
        updateLimitedDaysCount()
        // Pairs with the removal in onDisposed.
        YoModel.licenseManager.onChange.add(licenseListener)
        reloadWeatherOnEntrance()
        // Set before the one-time upgrades and the splash decision below.
        setHost(WindowHost(this))

        val options = GeneralOptions
        // One-time upgrade for installs with a recorded install version code below 461. The flag
        // is set before the discard, so later preloads skip it. Both upgrades can run in the same
        // preload.
        if (options.installVersionCode < 461) {
            if (!options.werePhotoLandscapesUpgradedForYoWindow_2_4) {
                options.werePhotoLandscapesUpgradedForYoWindow_2_4 = true
                discardDigestsForAllLocations()
            }
        }
        if (options.installVersionCode < 535) {
            if (!options.wereRegionsUpgradedForYoWindow_2_7) {
                logInfo("Upgrading regions")
                options.wereRegionsUpgradedForYoWindow_2_7 = true
                discardDigestsForAllLocations()
            }
        }
        // The interstitial controller starts only in mode 1 when splash ads are not disabled.
        if (mode == 1 && !DebugOptions.isSplashAdsDisabled) {
            requireInterstitialController().start()
        }
        // A pending splash ad shows only if the window is not paused or hidden and
        // shouldSkipSplashAd finds no reason to skip it.
        if (splashAdPending && !isPaused) {
            if (!isHidden && !shouldSkipSplashAd()) {
                showSplashAd()
            }
        }
        // Dispatched last, after the host is set and the splash decision is made.
        contentReadyEvent.dispatch(null)
    }

    fun handleIntent(intent: Intent) {
        // Every intent clears the hold first, so only a notification main intent leaves one,
        // lasting 300,000 ms from now.
        lastResumeTime = -1L
        if (NotificationConstants.isFirebaseMainIntent(intent)) {
            lastResumeTime = (DateTimeUtil.now() + 5 * 60 * 1000L)
        }
        // An alarm rings in the HUD, which is there once the window is preloaded.
        if (AlarmStateManager.ACTION_ALARM_TRIGGERED == intent.action) {
            // checkNotNull throws when the alarm intent carries no data.
            val ringer = AlarmRinger(this, checkNotNull(intent.data))
            // Before content is ready, the ringer start is queued in preloadCallbacks instead of
            // being dropped.
            if (contentReady) ringer.start() else preloadCallbacks.add { ringer.start() }
        }
    }

    override fun onDisposed() {
        if (AppWindow.logEnabled) {
            logInfo("YoWindow.dispose(), this=$this")
        }
        // A window that never initialized only runs the base disposal.
        if (!isInitialized) {
            super.onDisposed()
            return
        }
        if (isGlInitialized) {
            // The model and the scene belong to the GL thread: they are disposed there.
            glThread.post {
                // The tutorials' views and listeners live on the GL thread, like the model.
                if (statusHolder.isInitialized()) statusHolder.value.stop()
                if (loadingHolder.isInitialized()) loadingHolder.value.finishIfRunning()
                glModel.dispose()
                getRenderController().dispose()
            }
        }
        // Each controller is disposed and then nulled, so later reads through the public
        // interstitialController see null.
        mainBannerController?.dispose()
        mainBannerController = null
        interstitialController?.dispose()
        interstitialController = null
        nativeInterstitialController?.dispose()
        nativeInterstitialController = null
        statusController = null
        loadingController = null
        // The splash controller is disposed only if the lazy holder ever created it.
        if (nativeSplashHolder.isInitialized()) nativeSplashController.dispose()
        stage?.dispose()
        stage = null
        YoModel.licenseManager.onChange.remove(licenseListener)
        if (isSoundInitialized) {
            soundManager.dispose()
        }
        // The worker queue is flushed just before the base disposal.
        clearWorkerQueue()
        super.onDisposed()
    }

    override fun onWindowStart() {
    }

    override fun onWindowStop() {
    }

    override fun onPreload() {
        val task = preloadTask as AndroidWindowPreloadTask
        // A missing UI atlas is logged and reported but does not stop the preload.
        if (task.uiAtlasTask.atlas == null) {
            val message = "uiAtlas is null"
            logError(message)
            CrashReporter.report(IllegalStateException(message))
        }

        val landscape = task.getLandscape()
        val landscapeInfo = landscape.info
        // A landscape without info fails here, with a message carrying the landscape and its
        // disposed and initialised flags.
        check(landscapeInfo != null) {
            ("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed + ", landscape.isInitialised()=" + landscape.isInitialised)
        }
        val windowLandscape = getRenderController().scene.landscapeController as WindowLandscape

        // Runs nextStep pendingSteps times; a count of zero runs none.
        for (i in 0 until pendingSteps) {
            windowLandscape.nextStep()
        }
        // Open requests are acted on only while fragment is a MainFragment.
        windowLandscape.onOpenLandscape { id: String, transitPlay: Boolean ->
            if (fragment is MainFragment) {
                openLandscape(id, transitPlay)
            }
        }
        // Alarm clicks post OpenAlarmListAction to the worker thread.
        windowLandscape.onAlarmClick.add { getWorkerThread().post(OpenAlarmListAction(this)) }

        // apply local time overrides
        val moment = glModel.momentModel.moment
        val c = localTimeOverride.localDay
        val d = localTimeOverride.localTime
        // Zero means no override for that part.
        if (c != 0L) {
            moment.setLocalDay(c)
        }
        if (d != 0L) {
            moment.setLocalTime(d)
        }
        // apply runs even when neither override was set.
        moment.apply()
        afterPreload()
        // start(false) is posted rather than called directly, and is skipped if disposal began in
        // the meantime.
        getWorkerThread().post {
            if (isDisposing) return@post
            start(false)
        }
    }

    /**
     * Called from onDisposed as the final step before the base disposal.
     */
    private fun clearWorkerQueue() {
        val workerThread = getWorkerThread()
        workerThread.flush()
    }

    private fun afterPreload() {
    }

    abstract fun requestPermissions(permissions: Array<String>, callback: PermissionCallback)

    /**
     * Throws if fragment was never assigned or is not attached to an activity.
     */
    fun requireActivity(): Activity {
        return fragment.requireActivity()
    }

    /**
     * Throws ClassCastException if the controller is not a RenderController.
     */
    fun getRenderController(): RenderController {
        return controller as RenderController
    }

    abstract fun applyOption(option: Int)

    abstract fun requestPermission(callback: PermissionCallback)

    /**
     * Current orientation, one of Configuration.ORIENTATION_* values.
     */
    fun getOrientation(): Int {
        return context.resources.configuration.orientation
    }

    /**
     * The first call creates the controller; onDisposed finishes it only if it was created.
     */
    fun getHudSwipeController(): TutorialHudSwipeController {
        return this.loadingHolder.value
    }

    /**
     * The first call creates the controller; onDisposed stops it only if it was created.
     */
    fun getInspectorTouchController(): TutorialInspectorTouchController {
        return this.statusHolder.value
    }

    fun getSplashController(): NativeSplashController {
        return this.nativeSplashHolder.value
    }

    fun onSplashDone() {
        splashDoneEvent.dispatch(null)
    }

    /**
     * True when no display time is recorded or when more than the remote timeout (in seconds) has
     * passed since it. Example: a timeout of 3600 with a display 90 minutes ago gives true; 30
     * minutes ago gives false.
     */
    fun isSplashAdDisplayTimeoutPassed(): Boolean {
        val currentTime = DateTimeUtil.now()
        val timeout = YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec")
        val timestampPsiDisplay = AdsSettings.psiDisplayTimestamp
        return DateTimeUtil.isUnset(timestampPsiDisplay) || currentTime > timestampPsiDisplay + timeout * 1000L
    }

    internal fun openLandscape(landscapeId: String, launchYouTransition: Boolean) {
        // An id missing from the collection throws IllegalStateException.
        val landscape = LandscapeInfoCollection.get(landscapeId)
            ?: throw IllegalStateException("Required value was null.")
        val guideController = guideController as StartGuideController
        // The selection runs as a guide task, which carries the transition flag.
        val task = SelectLandscapeTask(guideController, landscape.id)
        task.playTransition = launchYouTransition
        guideController.startTask(task)
    }

    private fun createMainBanner() {
        // Each call builds and starts a new banner controller and keeps it for disposal.
        val main = MainWindowBannerController(this)
        main.start()
        mainBannerController = main
    }

    fun startBanner() {
        createMainBanner()
    }

    /**
     * Called from outside; marks the host loaded and notifies readyEvent listeners.
     */
    fun onHostLoaded() {
        if (AppWindow.logEnabled) {
            logInfo("YoWindow.onHostLoaded()")
        }
        hostLoaded = true
        readyEvent.dispatch(null)
    }

    /**
     * Recomputes the limited day count and invalidates the scene on the GL thread, skipping the
     * invalidation if the window is disposing.
     */
    internal fun onLicenseChange() {
        updateLimitedDaysCount()
        glThread.post(object : ThreadRunnable {
            override fun run() {
                if (isDisposing) return

                getRenderController().scene.invalidate()
            }
        })
    }

    private fun showSplashAd() {
        // The display time is recorded and the pending flag cleared first, so the timeout check
        // sees this display and the splash is not shown again.
        AdsSettings.timestampPsiDisplay()
        splashAdPending = false
        // A loaded native ad opens in the native dialog. Otherwise the interstitial shows and the
        // buy-unlimited timestamp is set, which shouldSkipSplashAd then uses to skip splash ads
        // within its timeout.
        if ((YoModel.ad.nativeSplashOwner as NativeSplashAdOwner).isLoaded()) {
            requireNativeInterstitialController().openDialog(splashCallback)
        } else {
            requireInterstitialController().showYoInterstitial(splashCallback)
            AdsSettings.timestampPsiBuyUnlimited()
        }
    }

    private fun updateLimitedDaysCount() {
        // The count is read on the calling thread and handed to the weather controller on the GL
        // thread.
        val limitedDaysCount = YoModel.licenseManager.getLimitedDaysCount()
        glThread.post {
            if (isDisposing) return@post

            this.glModel.momentModel.weatherController.setLimitedDaysCount(limitedDaysCount)
        }
    }

    /**
     * Creates the controller on the first call and returns the same instance afterwards.
     */
    private fun requireInterstitialController(): InterstitialController {
        var controller = interstitialController
        if (controller == null) {
            controller = InterstitialController(this)
            interstitialController = controller
        }
        return controller
    }

    fun requireNativeInterstitialController(): NativeInterstitialController {
        // The cast to MainFragment runs on every call, even when a controller already exists, so a
        // fragment of any other type throws.
        var fragment = fragment as MainFragment

        var controller = nativeInterstitialController
        if (controller == null) {
            controller = NativeInterstitialController(fragment)
            nativeInterstitialController = controller
        }
        return controller
    }

    /**
     * Creates the manager on the first call and returns the same instance afterwards.
     */
    fun requireScreenshotManager(): ScreenshotManager {
        var tasks = dialogTasks
        if (tasks == null) {
            tasks = ScreenshotManager(this)
            dialogTasks = tasks
        }
        return tasks
    }

    /**
     * Creates the controller on the first call and returns the same instance afterwards.
     */
    fun requirePromoController(): PromoController {
        var controller = bannerController
        if (controller == null) {
            controller = PromoController(this)
            bannerController = controller
        }
        return controller
    }

    fun selectLandscape(landscapeId: String?, playTransition: Boolean) {
        // Main thread only, and only after preload. A null id returns without effect, and ids
        // starting with "content" are rejected unless content landscapes are supported.
        checkMainThread()
        check(isPreloaded) { "still preloading" }
        if (landscapeId == null) return
        require(LandscapeSupport.isContentLandscapeSupported() || !landscapeId.startsWith("content")) {
            "content landscape is NOT supported at this level"
        }
        // The model selection happens at once; the scene side follows on the GL thread unless
        // disposal began.
        glModel.location.mainSelectLandscape(landscapeId)
        glThread.post(object : ThreadRunnable {
            override fun run() {
                if (isDisposing) return

                onLandscapeSelected(landscapeId, playTransition)
            }
        })
    }

    fun isReady(): Boolean {
        // Asserts that it runs on the worker thread. It is false before the window starts, and
        // afterwards defers to the preview controller.
        getWorkerThread().assertThread()
        if (!isStarted) return false

        return this.previewController.isReady()
    }
}
