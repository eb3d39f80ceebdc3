/*
 * Tracks licensing state: whether the user has unlimited access, a trial window of TRIAL_DAYS
 * saved as "trialStartGmt", whether the user counts as Russian for the unlock and sale rules, and
 * the id of the current sale. start() needs billingModel to be set first, because
 * updateUnlimited() requires it unless the edition is UNLIMITED. Changes to the unlimited flag and
 * restarts of the trial are announced through onChange.
 */
package yo.lib.mp.model

import app.core2.workerThread
import app.core2.IS_DEBUG
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import i18n.Strings
import app.time.DateTimeUtil
import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    var isUnlimited: Boolean = false

    var trialStartGmt: Long = 0L

    var isRussianUser = false

    @JvmField
    var billingModel: IBillingModel? = null

    /**
     * The age comes from findTrialAgeDays, which gives -1 when no trial start is stored, meaning
     * no trial. With TRIAL_DAYS 7, an age of 7 leaves 0 days and still counts as trial; an age of
     * 8 does not.
     */
    val isTrial: Boolean
        get() {
            val age = findTrialAgeDays()
            if (age < 0) return false
            val left = (TRIAL_DAYS - age)
            return left >= 0
        }

    val isFree get() = !isUnlimited

    private fun computeIsRussianUser(): Boolean {
        val geoLocationInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        // The grouping is (ru language and (outside the CIS or in Russia)) or in Russia, all
        // behind the store check. So a ru-language user whose home is in a CIS country other than
        // Russia is not counted.
        return (YoModel.store == Store.PLAY_STORE || IS_DEBUG)
                && (Strings.getLanguage(Strings.getLocale()) == "ru" && (!geoLocationInfo.isCis || geoLocationInfo.isRussia) || geoLocationInfo.isRussia)
    }

    private fun findTrialAgeDays(): Long {
        if (DateTimeUtil.isEmpty(trialStartGmt)) return -1L
        return DateTimeUtil.daysBetween(DateTimeUtil.now(), trialStartGmt)
    }

    fun allNativeLandscapesAllowed(): Boolean {
        val info = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        val moment = DateTimeUtil.nowAtOffset(info.getTimeZone())
        return info.isNotableDate(moment, 4)
    }

    val canUnlockForPeople: Boolean
        get() = isRussianUser && YoModel.remoteConfig.getCanUnlockForRu()

    fun getDiscountSaleFeatureId(): String? {
        if (!isSaleMode) return null
        val hours = DateTimeUtil.getTimezoneOffsetHours()
        // Yields "discountSale_" followed by the month and year separated by a slash, both taken
        // at the local timezone offset, so each month's sale gets its own id.
        return "discountSale_" + DateTimeUtil.getMonth(hours) + "/" + DateTimeUtil.getYear(hours)
    }

    val isSaleMode: Boolean
        get() = YoModel.remoteConfig.getDiscountPercent() > 0L && !canUnlockForPeople

    val isSubscriptionPowered: Boolean
        get() = YoModel.edition == Edition.FREE
                && (YoModel.store == Store.PLAY_STORE
                || YoModel.store == Store.BETA
                || YoModel.store == Store.HUAWEI)

    fun readJson(obj: JsonElement?) {
        trialStartGmt = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(obj, "trialStartGmt"))
    }

    fun resetTrialStart() {
        trialStartGmt = DateTimeUtil.now()
        onChange.dispatch()
    }

    fun start() {
        updateUserOrigin()
        // updateUserOrigin runs first so isRussianUser is ready; updateUnlimited also runs right
        // away, so the flag reflects the current state without waiting for a subscription change.
        billingModel?.onSubscriptionChange?.once {
            updateUnlimited()
        }
        updateUnlimited()
    }

    fun updateUnlimited() {
        // Edition UNLIMITED short-circuits both billing checks; otherwise a null billingModel
        // makes checkNotNull throw.
        val isUnlimited = YoModel.edition == Edition.UNLIMITED
                || checkNotNull(billingModel).isUnlimitedSubscribed()
                || checkNotNull(billingModel).isUnlockedForPeople()
        // onChange fires only when the flag actually flips, so repeated calls with the same
        // outcome dispatch nothing.
        if (this.isUnlimited == isUnlimited) {
            return
        }
        this.isUnlimited = isUnlimited
        onChange.dispatch(null)
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        workerThread.checkThread()
        // The key must match the one read in readJson so the trial start survives a reload.
        JsonHelper.putString(map, "trialStartGmt", DateTimeUtil.formatDateTime(trialStartGmt))
    }

    fun discardTrial() {
        // Unlike resetTrialStart, this does not dispatch onChange.
        trialStartGmt = -1L
    }

    fun getLimitedDaysCount(): Int {
        return -1
    }

    val isNoAdsPurchased: Boolean
        get() = isUnlimited

    fun updateUserOrigin() {
        isRussianUser = computeIsRussianUser()
    }

    /**
     * Dispatched when the trial start or the unlimited state changes
     */
    @JvmField
    var onChange = EventSignal<Any>()

    companion object {
        const val TRIAL_DAYS = 7
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
    }
}
