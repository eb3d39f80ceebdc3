/*
 * Decides which cached weather record to report for a previously visited geo-location. It measures
 * the distance from that location to the current home location. Outside the manager's radius the
 * callback gets null. An updated record is passed straight on. Otherwise the search continues at
 * the previous visited index, and the better of the two records is chosen.
 */
package yo.lib.mp.model.location

import app.core2.CrashReporter
import app.core2.logInfo
import math.haversineDistance
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerVisitedRecordCallback(
    private val oldInfo: LocationInfo,
    private val manager: LocationManager,
    private val callback: WeatherCacheRecord.Callback,
    private val requestId: String,
    private val visitedGeoLocationIndex: Int
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        val oldPosition = oldInfo.getEarthPosition()
        val homeId = checkNotNull(manager.geoLocationInfo.locationId)
        val homeInfo = LocationInfoCollection.get(homeId)
        val homePosition = homeInfo.getEarthPosition()
        val distance = haversineDistance(oldPosition.latitude, oldPosition.longitude, homePosition.latitude, homePosition.longitude)
        // The distance is in meters, which is why the log divides it by 1000.
        val insideRadius = distance < manager.transientWeatherRadiusMeters
        val isUpdated = record != null && record.isUpdated

        if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
            logInfo("old geo-location," +
                " name=${oldInfo.getName()}" +
                ", id=${oldInfo.id}" +
                ", distance=${distance / 1000f}" +
                ", insideRadius=$insideRadius" +
                ", isExpired=${record != null && record.isExpired}" +
                ", isUpdated=${record?.isUpdated}" +
                ", home name=${homeInfo.getName()}"
            )
        }

        if (!insideRadius) {
            callback.run(null)
            return
        }

        if (isUpdated) {
            callback.run(record)
            return
        }

        // The lookup recurses one visited index back, and its result arrives as olderRecord.
        manager.deepFindBestTransientWeatherRecord(requestId, visitedGeoLocationIndex - 1, object : WeatherCacheRecord.Callback {
            override fun run(olderRecord: WeatherCacheRecord?) {
                // The order of preference is: an updated older record, then a non-expired current
                // record, then a non-expired older record, and each of the last two must have a
                // download time.
                if (olderRecord != null && olderRecord.isUpdated) {
                    callback.run(olderRecord)
                    return
                }
                if (record != null && record.isExpired != true) {
                    if (record.downloadTime != null) {
                        callback.run(record)
                        return
                    } else {
                        CrashReporter.recordException(IllegalStateException("record.getDownloadTime() is null"))
                    }
                }
                if (olderRecord != null && !olderRecord.isExpired) {
                    if (olderRecord.downloadTime != null) {
                        callback.run(olderRecord)
                        return
                    } else {
                        CrashReporter.recordException(IllegalStateException("record.getDownloadTime() is null"))
                    }
                }
                // This is the last resort. For example, if the current record is expired, has a
                // download time, and no older record exists, the earlier checks are skipped and
                // the expired current record is still passed on; without a download time the
                // callback gets null.
                if (record != null && record.downloadTime != null) {
                    callback.run(record)
                } else {
                    callback.run(null)
                }
            }
        })
    }
}
