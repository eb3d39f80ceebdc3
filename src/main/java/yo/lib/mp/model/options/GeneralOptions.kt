/*
 * Holds the app's general persisted options as a singleton OptionsNode: flags and timestamps,
 * per-offer launch counters, a set of seen feature ids, and child nodes for parallax, fun mode,
 * app update, seen landscapes and four reminder guides. Most setters call invalidate. doReadJson
 * and doWriteJson map each property to a JSON key that often differs from the property name, so
 * the two methods must be changed together. Offer counters and seen features have no fixed keys:
 * they are flattened into keys built from an id plus a suffix or prefix, and rebuilt by pattern on
 * read. Immersive mode is kept in YoModel.settings rather than in this node's JSON.
 */
package yo.lib.mp.model.options

import platform.FeatureFlags
import app.json.asBoolean
import app.json.asLong
import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import kotlin.properties.Delegates

object GeneralOptions : OptionsNode("general") {
    /**
     * Defaults shared by the property initializers and by doReadJson and doWriteJson;
     * ID_PHOTO_LANDSCAPE also selects the larger default launch delta in
     * getDefaultOfferLaunchCount.
     */
    const val ID_PHOTO_LANDSCAPE = "fenneRen"
    const val IS_IMMERSIVE_MODE = false
    const val TO_SHOW_EXIT_CONFIRMATION = true
    const val RADAR_TRIAL_DAYS_LEFT = 5
    const val TO_ANIMATE_PHOTO_LANDSCAPES = true
    const val TO_SHOW_EXTERNAL_STORAGE_ALERT = true

    /**
     * Maps an offer id to its counters. Entries are created lazily by requestOfferInfo, and
     * doReadJson only adds or overwrites entries, never removes them.
     */
    private val offerMap = mutableMapOf<String, OfferInfo>()

    val seenLandscapes = SeenLandscapes
    val parallax = Parallax

    /**
     * Delegates.observable runs the callback on every assignment, even when the new value equals
     * the old one, so each write here calls invalidate, including each write in doReadJson.
     */
    var rateClickedGmt by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var installVersion: String? by Delegates.observable<String?>(null) { _, _, _ -> invalidate() }
    var radarLastUseTimestamp by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var radarTrialDaysLeft by Delegates.observable(RADAR_TRIAL_DAYS_LEFT) { _, _, _ -> invalidate() }
    var werePhotoLandscapesUpgradedForYoWindow_2_4 by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wereRegionsUpgradedForYoWindow_2_7 by Delegates.observable(false) { _, _, _ -> invalidate() }

    /**
     * do we have to show user confirmation dialog to leave the app
     */
    var toShowExitConfirmation by Delegates.observable(TO_SHOW_EXIT_CONFIRMATION) { _, _, _ -> invalidate() }
    var toSkipPostSplashInterstitial by Delegates.observable(false) { _, _, _ -> invalidate() }
    /**
     * These two timestamps are saved as raw longs with putLong and getLongOr. rateClickedGmt,
     * lastSaleDate and the other times go through DateTimeUtil.formatDateTime and parseDateLocal
     * instead, so a new time field must use one form for both read and write.
     */
    var lastValreFenCheckGmt by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var lastRainCheckGmt by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var storageYoWindowFolder by Delegates.observable<String?>(null) { _, _, _ -> invalidate() }
    var lastSaleDate by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var rateSeenGmt by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var wasRandomLandscapeOfferSeen by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wasOpenAnyLandscapeSeen by Delegates.observable(false) { _, _, _ -> invalidate() }

    /**
     * Returns the key with the suffix cut off, or null when the key does not end with it; for
     * "saleOfferLaunchDelta" with suffix "OfferLaunchDelta" the result is "sale".
     */
    private fun findIdForPostfix(key: String, postfix: String): String? {
        if (key.endsWith(postfix)) {
            return key.substring(0, key.length - postfix.length)
        }
        return null
    }

    /**
     * Mirror of findIdForPostfix: "featureSeen_intro" with prefix "featureSeen_" gives "intro",
     * and a key without the prefix gives null.
     */
    private fun findIdForPrefix(key: String, prefix: String): String? {
        if (key.startsWith(prefix)) {
            return key.substring(prefix.length)
        }
        return null
    }

    /**
     * Feature like a welcome screen, information panel, etc. that should be shown once
     */
    private val seenFeatureIds = mutableSetOf<String>()

    /**
     * Each guide is a child node named after its id constant, and init adds it with addChild, so a
     * new guide needs both a property here and an addChild call.
     */
    val backgroundLocationDisabledGuide = ReminderGuide(ID_BACKGROUND_LOCATION_DISABLED_GUIDE)
    val alarmNotificationDisabledGuide = ReminderGuide(ID_ALARM_NOTIFICATION_DISABLED_GUIDE)
    val authoredLandscapesAndroidQMigrationGuide =
        ReminderGuide(ID_AUTHORED_LANDSCAPES_ANDROID_Q_MIGRATION_GUIDE)
    val paymentIsBackSoonRuGuide = ReminderGuide(ID_PAYMENT_IS_BACK_SOON_RU_GUIDE)

    /**
     * Adds the id and calls invalidate only the first time; later calls for the same id change
     * nothing and do not call invalidate.
     */
    @JvmStatic
    fun markFeatureSeen(featureId: String) {
        if (!seenFeatureIds.contains(featureId)) {
            seenFeatureIds.add(featureId)
            invalidate()
        }
    }

    @JvmStatic
    fun wasFeatureSeen(featureId: String): Boolean {
        return seenFeatureIds.contains(featureId)
    }

    /**
     * Returns the existing counters, or creates a zeroed OfferInfo and stores it, so the setters
     * always have an entry to write to. The getters below read without creating one.
     */
    private fun requestOfferInfo(id: String): OfferInfo {
        return offerMap[id] ?: run {
            val o = OfferInfo()
            offerMap[id] = o
            o
        }
    }

    /**
     * Returns 0 for an unknown id without adding it to offerMap, so a read alone never causes the
     * id to be saved.
     */
    @JvmStatic
    fun getNextOfferLaunchCount(id: String): Long {
        return offerMap[id]?.launchCount ?: 0
    }

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        return offerMap[id]?.launchDelta ?: 0
    }

    /**
     * Used only by resetNextOfferLaunch: 10 for ID_PHOTO_LANDSCAPE, 2 for any other id.
     */
    private fun getDefaultOfferLaunchCount(id: String): Long {
        return when (id) {
            ID_PHOTO_LANDSCAPE -> 10
            else -> {
                2
            }
        }
    }

    /**
     * The water setting defaults to the opposite of the feature flag. This default is used in the
     * initializer, in doReadJson and in doWriteJson, so all three follow the flag together.
     */
    private fun getToShowWaterInPhotoLandscapesDefault(): Boolean {
        return !FeatureFlags.waterMovementInPhotoLandscapes
    }

    /**
     * Each setter calls invalidate on its own, so resetNextOfferLaunch calls it twice.
     */
    @JvmStatic
    fun setNextOfferLaunchCount(id: String, value: Long) {
        requestOfferInfo(id).launchCount = value
        invalidate()
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, value: Long) {
        requestOfferInfo(id).launchDelta = value
        invalidate()
    }

    /**
     * Resets the offer launch delta to its default and the next offer launch count to zero
     */
    @JvmStatic
    fun resetNextOfferLaunch(id: String) {
        // Example: for ID_PHOTO_LANDSCAPE the delta becomes 10 and the count 0; for ID_SALE the
        // delta becomes 2 and the count 0.
        val delta = getDefaultOfferLaunchCount(id)
        setOfferLaunchDelta(id, delta)
        setNextOfferLaunchCount(id, 0)
    }

    /**
     * Plain holder; both fields start at 0 and are saved under the offer id plus
     * "OfferLaunchCount" and "OfferLaunchDelta".
     */
    class OfferInfo {
        var launchCount: Long = 0
        var launchDelta: Long = 0
    }

    val appUpdate = AppUpdate
    val toShowUnlimitedVsFreeAlert: Boolean
        get() {
            return true
        }
    val haveFun = Fun

    /**
     * Fixed fields are reassigned from their keys, each with its own fallback, and every
     * assignment goes through an observable setter. The offer map and the seen-feature set are
     * only added to, so entries already in memory stay.
     */
    override fun doReadJson(json: JsonObject?) {
        isTutorialComplete = JsonHelper.getBooleanOr(json, "tutorialComplete", false)
        isTutorialInspectorComplete = JsonHelper.getBooleanOr(json, "tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = JsonHelper.getBooleanOr(json, "tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = JsonHelper.getBooleanOr(json, "tutorialSwipeDownCancelled", false)
        wasHudSwipedDown = JsonHelper.getBooleanOr(json, "wasHudSwipedDown", false)
        wasHudSwipedUp = JsonHelper.getBooleanOr(json, "wasHudSwipedUp", false)
        wasFenneRenMade = JsonHelper.getBooleanOr(json, "fenneRenMade", false)
        wasAnyLandscapeSelected = JsonHelper.getBooleanOr(json, "landscapeWasSelected", false)
        wasLandscapeButtonTapped = JsonHelper.getBooleanOr(json, "landscapeButtonTapped", false)
        landscapeButtonTapTimestamp = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "landscapeButtonTapTimestamp"))
        toShowExternalStorageAlert = JsonHelper.getBooleanOr(json, "showExternalStorageAlert", true)
        toAnimatePhotoLandscapes = JsonHelper.getBooleanOr(json, "animatePhotoLandscapes", true)
        toShowWaterInPhotoLandscapes = JsonHelper.getBooleanOr(json, "showWaterInPhotoLandscapes", getToShowWaterInPhotoLandscapesDefault())
        gmtCorrectionMinutes = JsonHelper.getIntOr(json, "gmtCorrectionMinutes", 0)

        // doWriteJson never writes this key, because immersive mode lives in YoModel.settings. The
        // value is copied there only when the key is present, and the settings value is left alone
        // otherwise.
        if (JsonHelper.hasKey(json, "immersiveMode")) {
            isImmersiveMode = JsonHelper.getBooleanOr(json, "immersiveMode", false)
        }

        rateClickedGmt = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "rateClickedGmt"))

        // Kept as a string under "installVersionCode"; the installVersionCode property below
        // parses it to an Int.
        installVersion = JsonHelper.getStringOrNull(json, "installVersionCode")
        radarLastUseTimestamp = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "radarLastUseTimestamp"))
        radarTrialDaysLeft = JsonHelper.getIntOr(json, "radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = JsonHelper.getBooleanOr(json, "werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = JsonHelper.getBooleanOr(json, "wereRegionsUpgradedForYoWindow_2_7", false)
        toShowExitConfirmation = JsonHelper.getBooleanOr(json, "showExitConfirmation", TO_SHOW_EXIT_CONFIRMATION)
        toSkipPostSplashInterstitial = JsonHelper.getBooleanOr(json, "skipPsi", false)
        lastValreFenCheckGmt = JsonHelper.getLongOr(json, "lastValreFenCheckGmt", 0)
        lastRainCheckGmt = JsonHelper.getLongOr(json, "last_rain_check_gmt", 0)
        storageYoWindowFolder = JsonHelper.getStringOrNull(json, "storageYoWindowFolder")
        lastSaleDate = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "lastSaleDate"))
        rateSeenGmt = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "rateSeenGmt"))
        wasRandomLandscapeOfferSeen = JsonHelper.getBooleanOr(json, "randomLandscapeOfferSeen", false)
        wasOpenAnyLandscapeSeen = JsonHelper.getBooleanOr(json, "openAnyLandscapeSeen", false)

        if (json != null) {
            // Keys are matched by suffix, so "fenneRenOfferLaunchCount" restores launchCount
            // for offer id "fenneRen". The same loop also sees every ordinary key; only keys
            // ending in one of the two suffixes or starting with "featureSeen_" are taken. The
            // value is cast to JsonPrimitive, so a stored object or array under such a key throws
            // here.
            for (o in json.entries) {
                val key = o.key

                findIdForPostfix(key, "OfferLaunchCount")?.let {
                    requestOfferInfo(it).launchCount = (o.value as JsonPrimitive).asLong
                }
                findIdForPostfix(key, "OfferLaunchDelta")?.let {
                    requestOfferInfo(it).launchDelta = (o.value as JsonPrimitive).asLong
                }
                // Only the key is checked and the stored value is ignored, so a featureSeen_ key
                // holding false still marks the feature seen.
                findIdForPrefix(key, "featureSeen_")?.let {
                    seenFeatureIds.add(it)
                }
            }
        }
    }


    /**
     * Key names must match those in doReadJson. Booleans written with putBooleanIfChanged receive
     * the same default that the read side uses; the other values are written unconditionally.
     * Dates are formatted with DateTimeUtil.formatDateTime so that parseDateLocal can read them
     * back.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBooleanIfChanged(parent, "tutorialComplete", isTutorialComplete, false)
        JsonHelper.putBooleanIfChanged(parent, "tutorialInspectorComplete", isTutorialInspectorComplete, false)
        JsonHelper.putBooleanIfChanged(parent, "tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
        JsonHelper.putBooleanIfChanged(parent, "tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
        JsonHelper.putBooleanIfChanged(parent, "wasHudSwipedDown", wasHudSwipedDown, false)
        JsonHelper.putBooleanIfChanged(parent, "wasHudSwipedUp", wasHudSwipedUp, false)
        JsonHelper.putBooleanIfChanged(parent, "fenneRenMade", wasFenneRenMade, false)
        JsonHelper.putBooleanIfChanged(parent, "landscapeWasSelected", wasAnyLandscapeSelected, false)
        JsonHelper.putBooleanIfChanged(parent, "landscapeButtonTapped", wasLandscapeButtonTapped, false)
        JsonHelper.putString(parent, "landscapeButtonTapTimestamp", DateTimeUtil.formatDateTime(landscapeButtonTapTimestamp))
        JsonHelper.putBooleanIfChanged(parent, "showExternalStorageAlert", toShowExternalStorageAlert, TO_SHOW_EXTERNAL_STORAGE_ALERT)
        JsonHelper.putBooleanIfChanged(parent, "animatePhotoLandscapes", toAnimatePhotoLandscapes, TO_ANIMATE_PHOTO_LANDSCAPES)
        JsonHelper.putBooleanIfChanged(parent, "showWaterInPhotoLandscapes", toShowWaterInPhotoLandscapes, getToShowWaterInPhotoLandscapesDefault())
        JsonHelper.putInt(parent, "gmtCorrectionMinutes", gmtCorrectionMinutes)
        JsonHelper.putString(parent, "rateClickedGmt", DateTimeUtil.formatDateTime(rateClickedGmt))

        JsonHelper.putString(parent, "installVersionCode", installVersion)
        JsonHelper.putString(parent, "radarLastUseTimestamp", DateTimeUtil.formatDateTime(radarLastUseTimestamp))
        JsonHelper.putInt(parent, "radarTrialDaysLeft", radarTrialDaysLeft)
        JsonHelper.putBoolean(parent, "werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
        JsonHelper.putBoolean(parent, "wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
        JsonHelper.putBoolean(parent, "showExitConfirmation", toShowExitConfirmation)
        JsonHelper.putBoolean(parent, "skipPsi", toSkipPostSplashInterstitial)
        JsonHelper.putLong(parent, "lastValreFenCheckGmt", lastValreFenCheckGmt)
        JsonHelper.putLong(parent, "last_rain_check_gmt", lastRainCheckGmt)
        JsonHelper.putString(parent, "storageYoWindowFolder", storageYoWindowFolder)
        JsonHelper.putString(parent, "lastSaleDate", DateTimeUtil.formatDateTime(lastSaleDate))
        JsonHelper.putString(parent, "rateSeenGmt", DateTimeUtil.formatDateTime(rateSeenGmt))
        JsonHelper.putBoolean(parent, "randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
        JsonHelper.putBoolean(parent, "openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)

        // Flattens each offer into two keys. For example, id "sale" with count 3 and delta 2
        // becomes "saleOfferLaunchCount": 3 and "saleOfferLaunchDelta": 2, which the suffix loop
        // in doReadJson merges back into one entry.
        for (entry in offerMap.entries) {
            JsonHelper.putLong(parent, entry.key + "OfferLaunchCount", entry.value.launchCount)
            JsonHelper.putLong(parent, entry.key + "OfferLaunchDelta", entry.value.launchDelta)
        }
        // Only seen ids are stored, and always as true; doReadJson looks only at the key.
        for (featureId in seenFeatureIds) {
            JsonHelper.putBoolean(parent, "featureSeen_" + featureId, true)
        }
    }

    /**
     * Requires the main and inspector tutorials plus both HUD swipes; the swipe-down complete and
     * cancelled flags are not part of it.
     */
    val areTutorialsComplete: Boolean
        get() = isTutorialComplete && isTutorialInspectorComplete && wasHudSwipedDown && wasHudSwipedUp

    fun isRateClickedExpired(): Boolean {
        val rateClickedGmt = this.rateClickedGmt
        // An empty click time never counts as expired; otherwise it expires once more than one day
        // (24 h) has passed since the click.
        return if (DateTimeUtil.isEmpty(rateClickedGmt)) false else DateTimeUtil.now() - rateClickedGmt > 24 * 60 * 60 * 1000L
    }


    /**
     * Starts from rateSeenGmt, or from rateClickedGmt when rateSeenGmt is empty; with both empty
     * the result is true. Otherwise it turns true once 31536000000 ms (365 × 24 h) have passed: a
     * start at time T gives false until now exceeds T + 31536000000.
     */
    val isRateRequired: Boolean
        get() {
            var startGmt = rateSeenGmt
            if (DateTimeUtil.isEmpty(startGmt)) {
                startGmt = rateClickedGmt
            }
            return if (DateTimeUtil.isEmpty(startGmt)) true else startGmt + 31536000000L < DateTimeUtil.now()
        }

    /**
     * The timestamp is refreshed on every tap, while the flag is assigned only on the first tap;
     * later taps update just the timestamp.
     */
    fun landscapeButtonTapped() {
        landscapeButtonTapTimestamp = DateTimeUtil.now()
        if (wasLandscapeButtonTapped) return
        wasLandscapeButtonTapped = true
    }

    /**
     * These defaults must match the fallbacks passed in doReadJson and doWriteJson; the tutorial,
     * HUD and landscape flags all start false.
     */
    var isTutorialComplete by Delegates.observable(false) { _, _, _ -> invalidate() }
    var isTutorialInspectorComplete by Delegates.observable(false) { _, _, _ -> invalidate() }
    var isTutorialSwipeDownComplete by Delegates.observable(false) { _, _, _ -> invalidate() }
    var isTutorialSwipeDownCancelled by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wasHudSwipedDown by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wasHudSwipedUp by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wasFenneRenMade by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wasAnyLandscapeSelected by Delegates.observable(false) { _, _, _ -> invalidate() }
    var wasLandscapeButtonTapped by Delegates.observable(false) { _, _, _ -> invalidate() }
    var landscapeButtonTapTimestamp by Delegates.observable(0L) { _, _, _ -> invalidate() }
    var toShowExternalStorageAlert by Delegates.observable(TO_SHOW_EXTERNAL_STORAGE_ALERT) { _, _, _ -> invalidate() }
    var toAnimatePhotoLandscapes by Delegates.observable(TO_ANIMATE_PHOTO_LANDSCAPES) { _, _, _ -> invalidate() }
    var toShowWaterInPhotoLandscapes by Delegates.observable(getToShowWaterInPhotoLandscapesDefault()) { _, _, _ -> invalidate() }

    /**
     * GMT correction in minutes
     */
    var gmtCorrectionMinutes by Delegates.observable(0) { _, _, _ -> invalidate() }

    /**
     * Do we have to use immersive (full screen) mode?
     */
    var isImmersiveMode: Boolean
        get() = YoModel.settings.getBoolean("immersiveMode", IS_IMMERSIVE_MODE)
        set(value) {
            YoModel.settings.putBoolean("immersiveMode", value)
            invalidate()
        }

    /**
     * Plain field: it is not observable and is neither read nor written in JSON, so changing it
     * neither calls invalidate nor persists.
     */
    var isStatusBarVisible = true
    /**
     * Gives -1 when installVersion is null; otherwise it parses the stored string with toInt.
     */
    val installVersionCode: Int
        get() {
            return installVersion?.toInt() ?: -1
        }

    /**
     * Runs after the property initializers above it, so every child property is already set when
     * it is added. Moving this block above them would pass references that are not yet set.
     */
    init {
        addChild(seenLandscapes)
        addChild(parallax)
        addChild(haveFun)
        addChild(appUpdate)

        addChild(backgroundLocationDisabledGuide)
        addChild(alarmNotificationDisabledGuide)
        addChild(authoredLandscapesAndroidQMigrationGuide)
        addChild(paymentIsBackSoonRuGuide)
    }


    /**
     * Child node named "fun" with one flag, saved under "enabled" with IS_ENABLED as the default
     * on both sides.
     */
    object Fun : OptionsNode("fun") {
        const val IS_ENABLED = true

        var isEnabled by Delegates.observable(IS_ENABLED) { _, _, _ -> invalidate() }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBooleanOr(json, "enabled", IS_ENABLED)
        }


        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "enabled", isEnabled, IS_ENABLED)
        }
    }

    /**
     * Same one-flag layout as Fun, under the node name "parallax".
     */
    object Parallax : OptionsNode("parallax") {
        const val IS_ENABLED = true

        var isEnabled by Delegates.observable(IS_ENABLED) { _, _, _ -> invalidate() }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonHelper.getBooleanOr(json, "enabled", IS_ENABLED)
        }


        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "enabled", isEnabled, IS_ENABLED)
        }
    }

    /**
     * Holds one long, lastOfferVersionCode, written on every save and read back with 0 as the
     * default.
     */
    object AppUpdate : OptionsNode("appUpdate") {
        var lastOfferVersionCode by Delegates.observable(0L) { _, _, _ -> invalidate() }

        override fun doReadJson(json: JsonObject?) {
            lastOfferVersionCode = JsonHelper.getLongOr(json, "lastOfferVersionCode", 0)
        }


        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putLong(parent, "lastOfferVersionCode", lastOfferVersionCode)
        }
    }

    /**
     * The node name is "selectedLandscapes" while the property is seenLandscapes. Every key of its
     * JSON object is a landscape id mapped to a boolean, with no other fields.
     */
    object SeenLandscapes : OptionsNode("selectedLandscapes") {
        val idToSelected = mutableMapOf<String, Boolean>()

        /**
         * Only adds or overwrites ids; ids already in the map but absent from json stay.
         */
        override fun doReadJson(json: JsonObject?) {
            if (json != null) {
                for (o in json.entries) {
                    idToSelected[o.key] = (o.value as JsonPrimitive).asBoolean
                }
            }
        }

        /**
         * The base output is written first, then one boolean per landscape id.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            super.doWriteJson(parent)
            for (e in idToSelected) {
                JsonHelper.putBoolean(parent, e.key, e.value)
            }
        }

        /**
         * Like markFeatureSeen, calls invalidate only when the id was not already true; an id
         * stored as false is switched to true.
         */
        fun setNativeLandscapeSeen(id: String) {
            if (idToSelected[id] ?: false) return
            idToSelected[id] = true
            invalidate()
        }

        /**
         * Unknown ids count as not seen.
         */
        fun wasNativeLandscapeSeen(id: String): Boolean {
            return idToSelected[id] ?: false
        }
    }

    /**
     * Guide ids are passed as the OptionsNode name of each guide, so renaming one changes the name
     * its data is stored under.
     */
    private const val ID_BACKGROUND_LOCATION_DISABLED_GUIDE = "backgroundLocationDisabledGuide"
    private const val ID_ALARM_NOTIFICATION_DISABLED_GUIDE = "alarmNotificationDisabledGuide"
    const val ID_ONGOING_NOTIFICATION_MISSING = "temperatureNotificationMissing"
    private const val ID_AUTHORED_LANDSCAPES_ANDROID_Q_MIGRATION_GUIDE = "authoredLandscapesAndroidQMigrationGuide"

    const val ID_SALE = "sale"
    private const val ID_PAYMENT_IS_BACK_SOON_RU_GUIDE = "paymentIsBackSoonRu"

    /**
     * One node per guide, holding whether to show it, a countdown and a timestamp. Each guide
     * property in GeneralOptions is a separate instance with its own name.
     */
    class ReminderGuide(name: String) : OptionsNode(name) {

        companion object {
            const val TO_SHOW = true
            const val COUNTDOWN = 0
        }

        var toShow by Delegates.observable(TO_SHOW) { _, _, _ -> invalidate() }
        var timestamp by Delegates.observable(0L) { _, _, _ -> invalidate() }

        /**
         * Countdown before the reminder must be shown.
         */
        var countdown by Delegates.observable(COUNTDOWN) { _, _, _ -> invalidate() }

        /**
         * Missing keys fall back to TO_SHOW and COUNTDOWN, the same defaults doWriteJson passes.
         * The timestamp goes through parseDateLocal here and back through formatDateTime on write.
         */
        override fun doReadJson(json: JsonObject?) {
            toShow = JsonHelper.getBooleanOr(json, "show", TO_SHOW)
            countdown = JsonHelper.getIntOr(json, "countdown", COUNTDOWN)
            timestamp = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "timestamp"))
        }


        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBooleanIfChanged(parent, "show", this.toShow, TO_SHOW)
            JsonHelper.putIntIfChanged(parent, "countdown", countdown, COUNTDOWN)
            JsonHelper.putString(parent, "timestamp", DateTimeUtil.formatDateTime(timestamp))
        }
    }
}
