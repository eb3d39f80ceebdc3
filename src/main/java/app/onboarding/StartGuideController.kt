/*
 * Decides which onboarding guide, offer or notice to show when the main window starts, and
 * provides the dialogs and guide classes those steps use. startFirstGuide checks conditions in a
 * fixed priority order, starts at most one guide and returns. Some guides continue through
 * finishedEvent listeners: location setup leads to the time swipe guide, then the inspector guide,
 * then the landscape button guide. The flags inspectorStarted and firstGuideStarted are shared
 * between these paths. startGuide, guide and winManager come from GuideController.
 */
package app.onboarding

import alarm.AlarmEntry
import alarm.NotificationOptions
import app.settings.SubscriptionOffers
import app.consent.AndroidGdprController
import app.core.AppHost
import app.core2.Analytics
import app.core2.AppContext
import app.core2.Config
import app.core2.logError
import app.core2.logInfo
import app.landscape.MainFragment
import app.preload.MainWindowBase
import app.scale.TutorialGuide
import i18n.Strings
import app.time.DateTimeUtil
import app.util2.TextUtils2
import log.Logger
import core.AppHolder
import app.device.DeviceQuirks
import app.util4.AlarmHelper
import app.util4.DeviceUtils
import app.window.AppWindow
import app.window.GuideController
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

/**
 * Each guide is started through the inherited startGuide, and the current one is read back through
 * the inherited guide property.
 */
class StartGuideController(win: AppWindow) : GuideController(win) {
    /**
     * Shared by inspectorGuideListener and startFirstGuide, so InspectorGuide is created at most
     * once per controller, whichever path reaches it first.
     */
    private var inspectorStarted = false
    /**
     * Makes startFirstGuide one-shot: it is set before any early return, so even a blocked first
     * call uses up the single allowed call.
     */
    private var firstGuideStarted = false

    /**
     * Does nothing while a TutorialController is the current guide, so repeated calls never stack
     * tutorials; otherwise it starts one at the swipe-down step, the same launch startFirstGuide
     * uses when the HUD is hidden.
     */
    override fun validate() {
        if (guide is TutorialController) {
            return
        }
        val controller = TutorialController(this)
        controller.setStepIndex(TutorialHudSwipeController.getSwipeDownMode())
        controller.launchRequested = true
        startGuide(controller)
    }

    /**
     * The message argument becomes the dialog title, and the body is always the fixed update text.
     * The positive button opens the rate page through mainFragment.
     */
    fun showUpdateDialog(message: String) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        val updateMessage = Strings.get("You need to update YoWindow")
        val title = message
        builder.setMessage(updateMessage).setCancelable(true).setIcon(yo.app.R.mipmap.ic_launcher)
            .setTitle(title).setPositiveButton(Strings.get("Update")) { dialog: DialogInterface, id: Int ->
                mainFragment.openRatePage()
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * The positive button passes action straight to winManager.selectLandscape with false as the
     * second argument.
     */
    fun showOpenAppDialog(message: String, title: String, action: String) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder.setTitle(message).setMessage(title).setCancelable(true)
            .setIcon(yo.app.R.mipmap.ic_launcher).setPositiveButton(Strings.get("Open")) {
                dialog: DialogInterface, id: Int ->
            mainFragment.winManager.selectLandscape(action, false)
        }
        val alert = builder.create()
        alert.show()
    }


    /**
     * Listens on LocationSetupGuide.finishedEvent. completed is read before finish() is called,
     * and a completed guide ends the chain here; otherwise the time swipe guide starts unless
     * guides are disabled or the tutorial is already complete.
     */
    private val timeSwipeListener = object : EventListener<TutorialGuide> {
        override fun onEvent(event: TutorialGuide) {
            val guide = event as TutorialGuide
            val isFinish = guide.completed
            guide.finish()
            if (isFinish) return
            if (!DeviceQuirks.guidesDisabled && !GeneralOptions.isTutorialComplete) {
                logInfo("Initial TimeSwipeGuide()")

                val guide = TimeSwipeGuide(this@StartGuideController)
                guide.autoStart = true
                // Chains the next step so the inspector check runs when the time swipe guide
                // finishes.
                guide.finishedEvent.add(inspectorGuideListener)
                startGuide(guide)
            }
        }
    }

    /**
     * Listens on TimeSwipeGuide.finishedEvent. If the inspector tutorial is done or the inspector
     * is already visible, it skips ahead to the landscape button guide; otherwise it starts
     * InspectorGuide once.
     */
    private val inspectorGuideListener = object : EventListener<TutorialGuide> {
        override fun onEvent(event: TutorialGuide) {
            val guide = event as TutorialGuide
            val isFinish = guide.completed
            guide.finish()
            if (isFinish) return

            // The landscape button guide is offered only while the user has neither tapped the
            // landscape button nor selected any landscape, the same test startFirstGuide uses.
            if (GeneralOptions.isTutorialInspectorComplete || UiOptions.Hud.inspector.isVisible) {
                if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
                    startGuide(LandscapeButtonGuide(this@StartGuideController))
                }
            }
            else {
                if (inspectorStarted) {
                    Logger.error("Inspector tutorial was already started")
                    return
                }
                inspectorStarted = true
                val guide = InspectorGuide(this@StartGuideController)
                guide.finishedEvent.add(inspectorDoneListener)
                startGuide(guide)
            }
        }
    }

    /**
     * Offers the landscape button guide once the inspector guide has finished.
     */
    private val inspectorDoneListener = object : EventListener<TutorialGuide> {
        // The event argument is not read; the controller's current guide is finished instead, and
        // a null guide means it was already cleared, so the listener logs and returns.
        override fun onEvent(event: TutorialGuide) {
            val guide = this@StartGuideController.guide
            if (guide == null) {
                logError("Inspector tutorial was interrupted")
                return
            }
            val isFinish = guide.completed
            guide.finish()
            // Clears the controller's guide reference after finishing, so the next startGuide
            // begins without a stale current guide.
            this@StartGuideController.guide = null
            if (isFinish) return
            if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
                startGuide(LandscapeButtonGuide(this@StartGuideController))
            }
        }
    }

    /**
     * Returns true only when it has started the update guide, which tells startFirstGuide to stop.
     * It returns false once the "-update" feature id is marked seen, or for installs whose
     * installVersionCode is above 1045.
     */
    private fun showUpdateNotice(): Boolean {
        val featureId = "com.yowindow.ocean" + "-update"

        if (GeneralOptions.wasFeatureSeen(featureId)) return false

        if (GeneralOptions.installVersionCode <= 1045) {
            val guide = NewLandscapeItem(this, "com.yowindow.ocean", yo.app.R.drawable.ocean_promo_512)
            guide.captionText = Strings.get("Updated")
            // Precondition: the landscape collection must hold this id, or the cast fails.
            val info = LandscapeInfoCollection.get("com.yowindow.ocean") as LandscapeInfo
            val manifest = info.manifest
            // checkNotNull throws IllegalStateException if the manifest has no name.
            guide.title = Strings.get(checkNotNull(manifest.name)) + " - " + Strings.get("Updated")
            guide.summary = ("\uD83D\uDC33\u26F5\uD83D\uDEF3\uFE0F " + Strings.get("Fish and ships"))
            guide.featureId = featureId
            startGuide(guide)
            return true
        }
        return false
    }

    /**
     * The checkbox starts checked, and only the OK button writes its state to
     * toShowExternalStorageAlert. Unchecking it and pressing OK stops future warnings; cancelling
     * leaves the setting unchanged.
     */
    private fun showStorageWarning() {
        val checkView = View.inflate(mainFragment.activity, yo.app.R.layout.alert_check_box, null)
        val checkbox = checkView.findViewById<View>(yo.app.R.id.alert_checkbox) as CheckBox
        checkbox.isChecked = true
        checkbox.text = Strings.get("Show again")
        val builder = AlertDialog.Builder(mainFragment.activity)
        val title = Strings.get("YoWindow installed on an external storage.")
        builder.setMessage(Strings.get("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(checkView).setCancelable(true).setTitle(title)
            .setPositiveButton("OK") { dialog: DialogInterface, id: Int ->
                GeneralOptions.toShowExternalStorageAlert = checkbox.isChecked
            }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Walks the checks top to bottom; the first one that matches starts its guide and returns, so
     * only one guide is started per launch. Checks that match without starting a guide (GDPR, the
     * notice flags, analytics) fall through to later ones.
     */
    fun startFirstGuide() {
        if (firstGuideStarted) throw IllegalStateException("startFirstGuide() called for the second time")
        firstGuideStarted = true
        // Returning here still leaves firstGuideStarted set, so this method cannot be retried
        // later.
        if (mainFragment.winManager.guideState.isGoToNextGuideBlocked) {
            return
        }

        val androidLocationManager = AppHost.getInstance().model.locationManager
        val homeId = androidLocationManager.fixedHomeId
        // Without a fixed home location, setup always comes first, even on devices where guides
        // are disabled, and the tutorial chain continues from timeSwipeListener.
        if (homeId == null) {
            val guide = LocationSetupGuide(this)
            guide.finishedEvent.add(timeSwipeListener)
            startGuide(guide)
            return
        }

        if (DeviceQuirks.guidesDisabled) {
            return
        }

        if (!GeneralOptions.isTutorialComplete) {
            logInfo("First TimeSwipeGuide()")

            val guide = TimeSwipeGuide(this)
            guide.finishedEvent.add(inspectorGuideListener)
            startGuide(guide)
            return
        }

        // The HUD is hidden and the swipe-down tutorial is not finished, so it launches exactly as
        // validate() does.
        if (!UiOptions.hud.isVisible && !GeneralOptions.isTutorialSwipeDownComplete) {
            val controller = TutorialController(this)
            controller.setStepIndex(TutorialHudSwipeController.getSwipeDownMode())
            controller.launchRequested = true
            startGuide(controller)
            return
        }

        if (!GeneralOptions.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            if (inspectorStarted) {
                Logger.error("Inspector Tutorial was already started")
                return
            }
            inspectorStarted = true
            val guide = InspectorGuide(this)
            guide.finishedEvent.add(inspectorDoneListener)
            startGuide(guide)
            return
        }

        // Attaching the consent fragment does not return, so the checks below still run in the
        // same call.
        if (YoModel.remoteConfig.getBoolean("support_gdpr")) {
            YoModel.ad.gdprController?.apply {
                if (this is AndroidGdprController && isConsentRequired()) {
                    (this as AndroidGdprController).attachFragment(mainFragment)
                }
            }
        }

        if (WelcomeGuide.shouldShow()) {
            val guide = WelcomeGuide(this)
            guide.launchRequested = true
            startGuide(guide)
            return
        }


        // Unlike fixedHomeId above, this resolved id is used for the date, landscape and daylight
        // checks that follow.
        val locationId = androidLocationManager.resolveHomeId()

        val locationInfo = LocationInfoCollection.get(locationId)
        if (locationInfo.isNotableDate(DateTimeUtil.nowAtOffset(locationInfo.timeZone), 4)) {
            if (GeneralOptions.haveFun.isEnabled && !PelsaLixOptions.isWelcomeSeen) {
                startGuide(PelsaLixOfferController(this))
                return
            }
        }

        // When landscape notifications are off, every landscape is marked notified, so this check
        // does not keep matching on later launches.
        if (LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId).isNotEmpty()) {
            if (NotificationOptions.isLandscapeNotificationsEnabled2) {
                startGuide(NewLandscapesNotice(this))
                return
            }
            LocationLandscapeUtil.markAllLandscapesNotified(locationId)
        }

        if (GeneralSettings.isNewLandscapesNotificationPending) {
            if (NotificationOptions.isLandscapeNotificationsEnabled2) {
                val guide = NewLandscapesNotice(this)
                guide.pendingLaunch = true
                startGuide(guide)
                return
            }
            // The pending flag is dropped rather than kept while notifications are off.
            GeneralSettings.isNewLandscapesNotificationPending  = false
        }

        if (!GeneralOptions.wasLandscapeButtonTapped && !GeneralOptions.wasAnyLandscapeSelected) {
            startGuide(LandscapeButtonGuide(this))
            return
        }

        // Applies only to installs below code 1306 that have not seen "unlimitedRadar", and also
        // needs the remote config switch.
        if (GeneralOptions.installVersionCode < 1306 && !GeneralOptions.wasFeatureSeen("unlimitedRadar")) {
            if (YoModel.remoteConfig.getBoolean("show_radar_button")) {
                startGuide(RadarOfferController(this))
                return
            }
        }

        if (!GeneralOptions.wasFeatureSeen("radarButton") && !GeneralOptions.wasFeatureSeen("radar")) {
            if (YoModel.remoteConfig.getBoolean("show_radar_button")) {
                startGuide(RadarButtonOfferController(this))
                return
            }
        }

        // Logged on every call that reaches this point, with the storage result as the "action"
        // parameter.
        val onExternalStorage = DeviceUtils.isOnExternalStorage(AppContext.context)
        val params = HashMap<String, String>()
        params["action"] = TextUtils2.boolToString(onExternalStorage)
        Analytics.logEvent("externalStorage", params)

        if (GeneralOptions.toShowExternalStorageAlert && onExternalStorage) {
            startGuide(ExternalStorageGuide(this))
            return
        }

        // && binds tighter than ||, so the swipe tutorial starts only if no earlier branch
        // matches. For example, with the HUD swiped up only, the tutorial neither complete nor
        // cancelled, 20 sessions and logging off, the third test is false, so TutorialController
        // starts. With 10 sessions the third branch matches and nothing starts here.
        if (GeneralOptions.wasHudSwipedUp && GeneralOptions.wasHudSwipedDown) {

        } else if (GeneralOptions.isTutorialSwipeDownComplete) {

        } else if (GeneralOptions.isTutorialSwipeDownCancelled || GeneralSettings.activitySessionCount < 15 && !Config.logEnabled) {

        } else {
            startGuide(TutorialController(this))
            return
        }

        val now = DateTimeUtil.now()
        val psiDisplayTimestamp = AdsSettings.psiDisplayTimestamp
        // True when a non-empty psiDisplayTimestamp is less than 60 * 1000 = 60000 of now()'s
        // units old, which suppresses the rate prompt.
        val avoidRate = !DateTimeUtil.isEmpty(psiDisplayTimestamp) && now - psiDisplayTimestamp < 60 * 1000

        // Needs all of these together; for example 25 sessions qualifies and 24 does not.
        if (!YoModel.avoidStoreLinking && GeneralOptions.isRateRequired && YoModel.isFree && GeneralSettings.activitySessionCount >= 25 && !avoidRate) {
            val guide = RateGuide(this)
            startGuide(guide)
            return
        }

        if (showUpdateNotice()) return

        // Daylight is computed at the home location and only gates the fenneRen offer.
        val daylight = locationInfo.isDaylight(DateTimeUtil.now())
        if (!GeneralOptions.wasFenneRenMade) {
            val launchCount = GeneralOptions.getNextOfferLaunchCount("fenneRen")
            // A launch count of -1 never triggers the offer.
            if (launchCount != -1L && GeneralSettings.activitySessionCount >= launchCount && daylight) {
                startGuide(FenneRenOfferController(this))
                return
            }
        }

        if (YoModel.licenseManager.isSaleMode && YoModel.licenseManager.isFree && !SubscriptionOffers.instance.hasUserTriedIntroductorySubscription) {
            val now = DateTimeUtil.now()
            val lastSaleDate = GeneralOptions.lastSaleDate
            // 2592000000 = 30 × 24 × 60 × 60 × 1000. When no sale date is stored, or the stored
            // one is older than that span before now, the sale schedule is reset: the next launch
            // count becomes 0 and the delta becomes 4.
            if (lastSaleDate == 0L || lastSaleDate + 2592000000L < now) {
                GeneralOptions.lastSaleDate = now
                GeneralOptions.setNextOfferLaunchCount("sale", 0)
                GeneralOptions.setOfferLaunchDelta("sale", 4)
            }
            val launchCount = GeneralOptions.getNextOfferLaunchCount("sale")
            if (launchCount != -1L && GeneralSettings.activitySessionCount >= launchCount) {
                startGuide(SaleOfferController(this))
                return
            }
        }

        if (NightModeOfferController.shouldOffer(mainFragment.activity)) {
            startGuide(NightModeOfferController(this))
            return
        }

        if (AlarmOfferController.shouldOffer(mainFragment.requireContext())) {
            startGuide(AlarmOfferController(this))
            return
        }

        val temperatureLaunchCount = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
        if (TemperatureOfferController.shouldOffer() && temperatureLaunchCount != -1L && GeneralSettings.activitySessionCount >= temperatureLaunchCount) {
            startGuide(TemperatureOfferController(this))
            return
        }

        // The exact-alarm offer applies only when exact alarms cannot be scheduled and at least
        // one stored alarm is enabled.
        if (!AlarmHelper.canScheduleExactAlarms2(mainFragment.requireContext())) {
            val alarms = AlarmEntry.getAlarms(mainFragment.requireContext().contentResolver, null, null)
            val exists = alarms.any { it.enabled }
            if (exists) {
                val controller = ExactAlarmOfferController(this)
                controller.launchRequested = true
                startGuide(controller)
                return
            }
        }

        if (LocationPermissionOfferController.shouldOffer(mainFragment.activity)) {
            startGuide(LocationPermissionOfferController(this))
            return
        }

        // Requires an update controller on the fragment before asking whether to offer.
        if (mainFragment.updateController != null && UpdateOfferController.shouldOffer()) {
            startGuide(UpdateOfferController(this))
            return
        }

        if (GeneralOptions.installVersionCode < 1078 && !GeneralOptions.wasOpenAnyLandscapeSeen) {
            startGuide(LandscapeOfferController(this))
            return
        }

        if (!GeneralOptions.wasFeatureSeen("reportWeatherButton")) {
            startGuide(ReportWeatherOfferController(this))
            return
        }
    }

    /**
     * Shows the five-star dialog and calls stop() immediately, so the guide ends as soon as the
     * dialog is up. ourInstance tracks the live instance: building a second one before onFinish
     * logs an error but still replaces the reference.
     */
    class RateGuide(host: StartGuideController) : TutorialGuideBase(host) {
        override fun onLaunch() {
            val mainFragment = (window as MainWindowBase).fragment as MainFragment
            mainFragment.fiveStarDialogController.show()

            stop()
        }

        companion object {
            private var ourInstance: RateGuide? = null
        }

        init {
            if (ourInstance != null) {
                Logger.error("ourInstance is not null")
            }
            ourInstance = this
        }

        override fun onFinish() {
            super.onFinish()
            ourInstance = null
        }

    }

    /**
     * Inner class so it can call showStorageWarning on the outer controller; it stops right after
     * the dialog is shown.
     */
    private inner class ExternalStorageGuide(host: StartGuideController) : TutorialGuideBase(host) {
        override fun onLaunch() {
            showStorageWarning()
            stop()
        }
    }

    /**
     * Hooks the inspector touch controller on the GL thread, then stops the guide on the main
     * thread when that controller reports it has finished. It uses the same ourInstance tracking
     * as RateGuide.
     */
    class InspectorGuide(host: StartGuideController) : TutorialGuideBase(host) {

        private val finishListener = object : EventListener<Event> {
            override fun onEvent(event: Event) {
                // The listener removes itself so it fires once per guide. finished and completed
                // are checked again after the post, because the guide may end before the main
                // thread runs it.
                if (finished) return
                ((window as MainWindowBase).getInspectorTouchController().finishedEvent).remove(this)

                val task = AppHolder.instance.mainThread
                task.post {
                    if (completed) return@post
                    if (finished) return@post
                    stop()
                }
            }
        }

        override fun onLaunch() {
            window.glThread.post {
                // The guide may already be finished by the time the GL thread runs this, in which
                // case nothing is attached.
                if (finished) return@post

                val controller = (window as MainWindowBase).getInspectorTouchController()
                controller.finishedEvent.add(finishListener)
                controller.start()
            }
        }

        companion object {
            private var ourInstance: InspectorGuide? = null
        }

        init {
            if (ourInstance != null) {
                Logger.error("ourInstance is not null")
            }
            ourInstance = this
        }

        override fun onFinish() {
            super.onFinish()
            ourInstance = null
        }

    }

    /**
     * Recomputed on each access by casting winManager and its fragment; both casts throw if the
     * window or fragment is of another type.
     */
    val mainFragment: MainFragment
        get() = (winManager as MainWindowBase).fragment as MainFragment
}
