/*
 * Static facade over the key-value store in YoModel.settings, keeping app bookkeeping apart from
 * the JSON options tree. Each property maps to one fixed key and reads or writes it directly, with
 * no caching. Timestamps stored as text go through DateTimeUtil, so the getters parse whatever
 * string the setters formatted. Getters that pass a default return it when the key was never
 * written.
 */
package yo.lib.mp.model.options

import app.core2.Config
import app.time.DateTimeUtil
import yo.lib.mp.model.YoModel

object GeneralSettings {
    @JvmField
    val NEW_LANDSCAPES_CHECK_INTERVAL_MS = when {
        Config.logEnabled -> 10000L
        Config.crashReportingEnabled -> 24 * 60 * 60 * 1000L  // Check once a day.
        else -> 30L * 24 * 60 * 60 * 1000  // Check once every 30 days.
    }

    @JvmStatic
    fun setString(key: String, value: String?) {
        // A null value removes the key instead of storing it, so a later getString sees the key as
        // absent.
        if (value != null) {
            YoModel.settings.putString(key, value)
        } else {
            YoModel.settings.remove(key)
        }
    }

    @JvmStatic
    fun setInt(key: String, value: Int) {
        YoModel.settings.putInt(key, value)
    }

    @JvmStatic
    fun setLong(key: String, value: Long) {
        YoModel.settings.putLong(key, value)
    }

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) {
        YoModel.settings.putBoolean(key, value)
    }

    @JvmStatic
    fun getString(key: String) = YoModel.settings.getStringSetting(key)

    @JvmStatic
    fun getInt(key: String, def: Int) = YoModel.settings.getInt(key, def)

    @JvmStatic
    fun getLong(key: String, def: Long) = YoModel.settings.getLong(key, def)

    @JvmStatic
    fun getBoolean(key: String, def: Boolean) = YoModel.settings.getBoolean(key, def)

    @JvmStatic
    var isLocationOnboardingSeen: Boolean
        get() = YoModel.settings.getBoolean("pref_location_onboarding_seen")
        set(value) {
            setBoolean("pref_location_onboarding_seen", value)
        }

    @JvmStatic
    var newLandscapesCheckGmt: Long
        get() = YoModel.settings.getLong("new_landscapes_check_gmt")
        set(value) {
            YoModel.settings.putLong("new_landscapes_check_gmt", value)
        }

    @JvmStatic
    var savedAuthorLandscapeCounter: Long
        get() = YoModel.settings.getLong("savedAuthorLandscapeCounter", 0L)
        set(value) {
            YoModel.settings.putLong("savedAuthorLandscapeCounter", value)
        }

    @JvmStatic
    var nextFilesPurgeGmt: Long
        get() = DateTimeUtil.parseDateLocal(YoModel.settings.getString("nextFilesPurgeGmt"))
        set(value) {
            setString("nextFilesPurgeGmt", DateTimeUtil.formatDateTime(value))
        }

    @JvmStatic
    var appDestroyTimestamp: Long
        get() = DateTimeUtil.parseDateLocal(YoModel.settings.getString("appDestroyTimestamp"))
        set(value) {
            setString("appDestroyTimestamp", DateTimeUtil.formatDateTime(value))
        }

    @JvmStatic
    var activityStopTimestamp: Long
        get() = DateTimeUtil.parseDateLocal(YoModel.settings.getString("activity_stop_timestamp"))
        set(value) {
            setString("activity_stop_timestamp", DateTimeUtil.formatDateTime(value))
        }

    @JvmStatic
    var activitySessionCount: Long
        get() = YoModel.settings.getLong("activity_session_count", 0L)
        set(value) {
            YoModel.settings.putLong("activity_session_count", value)
        }

    @JvmStatic
    var isLandscapeMovedToStorage: Boolean
        get() = YoModel.settings.getBoolean("landscape_moved_to_storage")
        set(value) {
            setBoolean("landscape_moved_to_storage", value)
        }

    @JvmStatic
    var isFixAerisStationPrefixesMigrated: Boolean
        get() = YoModel.settings.getBoolean("fix_aeris_station_prefixes_migrated_2")
        set(value) {
            setBoolean("fix_aeris_station_prefixes_migrated_2", value)
        }

    @JvmStatic
    var isNewLandscapesNotificationPending: Boolean
        get() = YoModel.settings.getBoolean("new_landscapes_notification_pending")
        set(value) {
            setBoolean("new_landscapes_notification_pending", value)
        }

    @JvmStatic
    var clientId: String?
        get() = YoModel.settings.getString("clientId")
        set(value) {
            setString("clientId", value)
        }

    @JvmStatic
    var lastVersionCode: Int
        get() = YoModel.settings.getInt("last_version_code", -1)
        set(value) {
            YoModel.settings.putInt("last_version_code", value)
        }

    @JvmStatic
    var launchCount: Long
        get() = YoModel.settings.getLong("launchCount", 0L)
        set(value) {
            YoModel.settings.putLong("launchCount", value)
        }
}
