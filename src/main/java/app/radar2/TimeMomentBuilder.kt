/*
 * Turns a layer's available time strings and current index into the ordered TimeMoment list shown
 * for that layer, with isNow set on the current entry. buildTimeMoments picks a strategy from
 * TimesData by layer. buildTimeMomentsFromCapabilities sends the four radar layers to a combined
 * list of past radar frames and future 15-minute precipitation frames, and sends the precipitation
 * layers their own TimesData. Each strategy parses strings with DateTimeUtil.parseDateLocal, keeps
 * times on chosen minute marks and stops at a fixed list length. data.current must index
 * available, or the lookups throw.
 */
package app.radar2

import app.time.DateTimeUtil
import app.util2.DurationUtil
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

/**
 * Builds time moments from available capabilities
 */
object TimeMomentBuilder {
    /**
     * Takes a contiguous index range around the current entry and keeps every entry, with no
     * minute filtering.
     */
    private fun buildDefaultList(layer: RadarLayer, data: TimesData): List<TimeMoment> {
        val timeMoments: MutableList<TimeMoment> = ArrayList()
        val now = data.current

        // Example for a layer outside the four radar layers: now=5 gives maxBackwardFrom=3 and
        // maxCount=4, so forwardTo=9; now=1 gives 0 through the coercion.
        var maxBackwardFrom = (now - 2).coerceAtLeast(0)
        var maxCount: Int
        if (layer != RadarLayer.FORECA_EU_RADAR && layer != RadarLayer.FORECA_NA_RADAR
                && layer != RadarLayer.FORECA_AUSTRALIA_RADAR && layer != RadarLayer.FORECA_JAPAN_RADAR) {
            maxCount = 4
        } else {
            maxBackwardFrom = (now - 6).coerceAtLeast(0)
            maxCount = 6
        }
        if (maxBackwardFrom == now && now > 0) {
            maxBackwardFrom = now - 1
        }
        val available = checkNotNull(data.available)
        val forwardTo = now + maxCount
        // Clamped to the last index; with now=5 and only 7 entries, the range is 3..6.
        var maxForwardTO = forwardTo.coerceAtMost(available.lastIndex)
        if (maxBackwardFrom < 0) {
            //halve the count until the backlog starts inside the list
            while (maxBackwardFrom < 0) {
                maxCount = maxCount shr 1
                maxBackwardFrom = now - maxCount
            }
            maxForwardTO = (forwardTo + (now - maxBackwardFrom)).coerceAtMost(available.lastIndex)
        }
        // If the clamp puts the end before the start, the range is empty and an empty list is
        // returned.
        for (i in maxBackwardFrom..maxForwardTO) {
            val pos = i
            // Only this strategy appends "Z" to the string before parsing.
            val timeStr = available[pos] + "Z"
            val millis = DateTimeUtil.parseDateLocal(timeStr)
            val timeMoment = TimeMoment(millis, layer)
            if (pos == now) {
                timeMoment.isNow = true
            }
            timeMoments.add(timeMoment)
        }
        return timeMoments
    }

    /**
     * Starts with the current moment, then adds on-the-hour moments stepping forward until the
     * list holds 13, then three-hourly moments until it holds 17.
     */
    private fun buildPrecipList(layer: RadarLayer, data: TimesData): List<TimeMoment> {
        val timeMoments: MutableList<TimeMoment> = ArrayList()
        val available = checkNotNull(data.available)
        val timeMomentIndex = data.current
        val time = available[timeMomentIndex]
        val nowMillis = DateTimeUtil.parseDateLocal(time)
        val localTimeMoment = TimeMoment(nowMillis, layer, true)
        timeMoments.add(localTimeMoment)
        var prevMillis = localTimeMoment.millis
        var prevIndex = timeMomentIndex
        // hourly moments forward
        var i = timeMomentIndex
        // Starts at the current index itself, which the millis > now test then skips; prevMillis
        // advances on every entry, so the one-hour test compares each entry with the entry just
        // before it in the list, not with the last kept moment.
        while (i < available.size && timeMoments.size < 13) {
            val time1 = available[i]
            val millis = DateTimeUtil.parseDateLocal(time1)
            // Example: now 12:00 with entries 12:15, 12:30, 12:45 and 13:00 each 15 minutes apart;
            // only 13:00 is on the hour with zero seconds, so only it is added.
            if (millis > localTimeMoment.millis &&
                    DurationUtil.toDuration(millis - prevMillis).hours <= 1 &&
                    DateTimeUtil.getMinuteOfHour(millis) == 0 &&
                    DateTimeUtil.getSecondOfMinute(millis) == 0) {
                prevIndex = i
                timeMoments.add(TimeMoment(millis, layer))
            }
            i++
            prevMillis = millis
        }
        // The three-hourly walk restarts at the index of the last kept moment; that entry has a
        // zero gap to itself, so it only seeds maxTimeStamp.
        val last = timeMoments[timeMoments.size - 1]
        var prevTimeStamp = last.millis
        var maxTimeStamp = prevTimeStamp
        // three-hourly moments forward
        var i1 = prevIndex
        while (i1 < available.size && timeMoments.size < 17) {
            val time1 = available[i1]
            val millis = DateTimeUtil.parseDateLocal(time1)

            // Example: last kept 16:00, then on-hour entries 17:00 and 22:00. 17:00 is one hour
            // on, so it is only remembered; 22:00 is six hours on, so 17:00 is added first, then
            // 22:00, and 22:00 becomes the new reference.
            if (DateTimeUtil.getMinuteOfHour(millis) == 0) {
                val periodMilliseconds = millis - prevTimeStamp
                if (DurationUtil.toDuration(periodMilliseconds).hours == 3L) {
                    prevTimeStamp = millis
                    timeMoments.add(TimeMoment(millis, layer))
                } else if (DurationUtil.toDuration(periodMilliseconds).hours > 3) {
                    if (maxTimeStamp != prevTimeStamp) timeMoments.add(TimeMoment(maxTimeStamp, layer))
                    timeMoments.add(TimeMoment(millis, layer))
                    prevTimeStamp = millis
                }
                maxTimeStamp = millis
            }
            i1++
        }
        return timeMoments
    }

    /**
     * Half-hourly moments around now, at most 10 in total
     */
    private fun buildJapanList(layer: RadarLayer, data: TimesData): List<TimeMoment> {
        val timeMoments: MutableList<TimeMoment> = ArrayList()
        val available = checkNotNull(data.available)
        val currentTimeMomentIndex = data.current
        val time = available[currentTimeMomentIndex]
        val nowMillis = DateTimeUtil.parseDateLocal(time)
        val localTimeMoment = TimeMoment(nowMillis, layer)
        localTimeMoment.isNow = true
        timeMoments.add(localTimeMoment)
        //prev points
        for (i in currentTimeMomentIndex - 1 downTo 0) {
            //total 7
            if (timeMoments.size >= 7) {
                break
            }
            val time1 = available[i]
            val millis = DateTimeUtil.parseDateLocal(time1)

            if ((DateTimeUtil.getMinuteOfHour(millis) == 0 ||
                            DateTimeUtil.getMinuteOfHour(millis) == 30) && DateTimeUtil.getSecondOfMinute(millis) == 0) {
                // Inserting at the front keeps the list in ascending time order while walking
                // backward; the size test allows up to six moments before now.
                timeMoments.add(0, TimeMoment(millis, layer))
            }
        }
        //forward points
        for (i in currentTimeMomentIndex + 1 until available.size) {
            //total 10
            if (timeMoments.size >= 10) {
                break
            }

            val time1 = available[i]
            val millis = DateTimeUtil.parseDateLocal(time1)
            val onSnap = DateTimeUtil.getMinuteOfHour(millis) == 0 ||
                    DateTimeUtil.getMinuteOfHour(millis) == 30

            // The gap is measured to the last kept moment, so each kept forward moment is at most
            // 30 minutes after the one before. Example: now 12:00, entries 12:10 and 12:30: 12:10
            // is off the half-hour marks and 12:30 is 30 minutes on, so only 12:30 is added.
            val throughput = millis - timeMoments[timeMoments.size - 1].millis
            if (DurationUtil.toDuration(throughput).minutes <= 30 && onSnap
                    && DateTimeUtil.getSecondOfMinute(millis) == 0) {
                timeMoments.add(TimeMoment(millis, layer))
            }
        }
        return timeMoments
    }

    /**
     * Half-hourly moments around now, then hourly moments further forward, at most 17 in total
     */
    private fun buildRadarList(layer: RadarLayer, data: TimesData): List<TimeMoment> {
        val timeMoments: MutableList<TimeMoment> = ArrayList()
        val available = checkNotNull(data.available)
        val currentTimeMomentIndex = data.current
        val time = available[currentTimeMomentIndex]
        val nowMillis = DateTimeUtil.parseDateLocal(time)
        val localTimeMoment = TimeMoment(nowMillis, layer)
        localTimeMoment.isNow = true
        timeMoments.add(localTimeMoment)
        //prev points
        for (i in currentTimeMomentIndex - 1 downTo 0) {
            //total 7
            if (timeMoments.size >= 7) {
                break
            }
            val time1 = available[i]
            val millis = DateTimeUtil.parseDateLocal(time1)

            if ((DateTimeUtil.getMinuteOfHour(millis) == 0 ||
                            DateTimeUtil.getMinuteOfHour(millis) == 30) && DateTimeUtil.getSecondOfMinute(millis) == 0) {
                // Same backward pass as the Japan list: up to six half-hour-mark moments before
                // now, inserted at the front.
                timeMoments.add(0, TimeMoment(millis, layer))
            }
        }
        //forward points
        for (i in currentTimeMomentIndex + 1 until available.size) {
            //total 10
            if (timeMoments.size >= 10) {
                break
            }

            val time1 = available[i]
            val millis = DateTimeUtil.parseDateLocal(time1)
            val onSnap = DateTimeUtil.getMinuteOfHour(millis) == 0 ||
                    DateTimeUtil.getMinuteOfHour(millis) == 30

            val throughput = millis - timeMoments[timeMoments.size - 1].millis
            if (DurationUtil.toDuration(throughput).minutes <= 30 && onSnap
                    && DateTimeUtil.getSecondOfMinute(millis) == 0) {
                // This pass stops at 10 moments in total; the hourly pass below takes the list to
                // at most 17.
                timeMoments.add(TimeMoment(millis, layer))
            }
        }
        //hourly points further forward

        for (i in currentTimeMomentIndex + 3 + 1 until available.size) {
            //total 17
            if (timeMoments.size >= 17) {
                break
            }

            // The hourly pass reads from index current+4 onward, however many entries the
            // half-hourly pass used.
            val time1 = available[i]
            val millis = DateTimeUtil.parseDateLocal(time1)
            val onHour = DateTimeUtil.getMinuteOfHour(millis) == 0
            val throughput = millis - timeMoments[timeMoments.size - 1].millis
            // Requires an hours value above 1, so two hours after the last kept moment. Example:
            // last kept 13:30, then 14:00, 15:00 and 16:00: only 16:00 is added.
            val onThroughput = DurationUtil.toDuration(throughput).hours > 1
            if (onHour && onThroughput
                    && DateTimeUtil.getSecondOfMinute(millis) == 0) {
                timeMoments.add(TimeMoment(millis, layer))
            }
        }
        return timeMoments
    }

    /**
     * Builds past frames from the requested radar layer and future frames from the 15-minute
     * precipitation layer, both read from the same capabilities; checkNotNull throws if either
     * layer's image data or times are missing.
     */
    private fun buildCapabilityList(layer: RadarLayer, data: CapabilitiesData): List<TimeMoment> {
        val timeMoments: MutableList<TimeMoment> = ArrayList()
        val dataRadar = checkNotNull(data.getImageData(layer.index))
        val dataRadarTimes = checkNotNull(dataRadar.times)
        val availableRadarPeriods = checkNotNull(dataRadarTimes.available)
        val now = availableRadarPeriods[dataRadarTimes.current]
        val nowMillis = DateTimeUtil.parseDateLocal(now)
        val nowTimeMoment = TimeMoment(nowMillis, layer)
        nowTimeMoment.isNow = true
        timeMoments.add(nowTimeMoment)
        // This list serves only as a count of frames added in the current pass; it is cleared
        // before each later pass.
        val radarFramesForTwoHoursBackward: MutableList<TimeMoment> = ArrayList()
        //radar partially back
        var i = dataRadarTimes.current - 1
        // At most six past half-hour-mark frames are taken, so the 21 limit cannot stop this pass.
        while (i >= 0 && timeMoments.size < 1 + 20
                && radarFramesForTwoHoursBackward.size < 6
        ) {
            val periodTimeStamp = availableRadarPeriods[i]
            val millis = DateTimeUtil.parseDateLocal(periodTimeStamp)
            val halfHour = DateTimeUtil.getMinuteOfHour(millis) == 0 ||
                    DateTimeUtil.getMinuteOfHour(millis) == 30
            if (halfHour
                    && DateTimeUtil.getSecondOfMinute(millis) == 0) {
                val frame = TimeMoment(millis, layer)
                timeMoments.add(0, frame)
                radarFramesForTwoHoursBackward.add(frame)
            }
            i--
        }

        //load precip data
        val dataPrecip = checkNotNull(data.getImageData(RadarLayer.FORECA_PRECIP_FORECAST_15MIN.index))
        val dataTimesPrecip = checkNotNull(dataPrecip.times)
        val availablePrecipPeriods = checkNotNull(dataTimesPrecip.available)
        radarFramesForTwoHoursBackward.clear()
        // Precipitation starts one past its own current index; its first gap is measured from the
        // last frame in the list, which is the radar now frame.
        var i1 = dataTimesPrecip.current + 1
        //precip periods while they follow each other at most 15 minutes apart
        var prevTimeStamp = timeMoments[timeMoments.size - 1].millis
        var prevIndex = dataTimesPrecip.current + 1
        while (i1 < availablePrecipPeriods.size && timeMoments.size < 21 && radarFramesForTwoHoursBackward.size < 12) {
            val time = availablePrecipPeriods[i1]
            val millis = DateTimeUtil.parseDateLocal(time)
            // The pass stops at the first entry more than 15 minutes after the previous
            // precipitation entry, even if later entries would qualify.
            if (DurationUtil.toDuration(millis - prevTimeStamp).minutes > 15) {
                break
            }
            if (DateTimeUtil.getMinuteOfHour(millis) == 0) {
                // Future frames carry the precipitation layer rather than the requested radar
                // layer.
                val frame = TimeMoment(millis, RadarLayer.FORECA_PRECIP_FORECAST_15MIN)
                timeMoments.add(frame)
                radarFramesForTwoHoursBackward.add(frame)
            }
            // Updated only for entries that pass the gap check, so the hourly pass resumes at the
            // last accepted entry, or at current+1 if none passed.
            prevIndex = i1
            prevTimeStamp = millis
            i1++
        }
        radarFramesForTwoHoursBackward.clear()

        var i2 = prevIndex
        // hourly moments at least two hours apart, up to 24 hours from now
        while (i2 < availablePrecipPeriods.size && timeMoments.size < 21
                && radarFramesForTwoHoursBackward.size < 12
                && DurationUtil.toDuration(timeMoments[timeMoments.size - 1].millis - nowTimeMoment.millis).hours <= 24) {
            // The 24-hour check runs before each entry, so the frame that first goes past 24 hours
            // after now is still added before the loop stops.
            val time = availablePrecipPeriods[i2]
            val millis = DateTimeUtil.parseDateLocal(time)
            val onHour = DateTimeUtil.getMinuteOfHour(millis) == 0
            if (onHour) {
                val lastTimeStamp = timeMoments[timeMoments.size - 1].millis
                // Needs two hours after the last kept frame. Example: last kept 14:00, then 15:00,
                // 16:00, 17:00 and 18:00 gives 16:00 and 18:00.
                val onHour = DurationUtil.toDuration(millis - lastTimeStamp).hours >= 2
                if (onHour) {
                    val frame = TimeMoment(millis, RadarLayer.FORECA_PRECIP_FORECAST_15MIN)
                    timeMoments.add(frame)
                    radarFramesForTwoHoursBackward.add(frame)
                }
            }
            i2++
        }
        return timeMoments
    }

    @JvmStatic
    fun buildTimeMoments(requestApi: RadarLayer, data: TimesData): List<TimeMoment> {
        // FORECA_PRECIP_FORECAST and any layer not named here fall through to buildDefaultList.
        return when (requestApi) {
            RadarLayer.FORECA_PRECIP_FORECAST_15MIN -> buildPrecipList(requestApi, data)
            RadarLayer.FORECA_EU_RADAR, RadarLayer.FORECA_NA_RADAR, RadarLayer.FORECA_AUSTRALIA_RADAR -> buildRadarList(requestApi, data)
            RadarLayer.FORECA_JAPAN_RADAR -> buildJapanList(requestApi, data)
            else -> buildDefaultList(requestApi, data)
        }
    }

    fun build(requestApi: RadarLayer, data: CapabilitiesData): List<TimeMoment>? = buildTimeMomentsFromCapabilities(requestApi, data)

    /**
     * Returns null for any layer outside the six listed; for the two precipitation layers it
     * throws if their image data or times are missing.
     */
    fun buildTimeMomentsFromCapabilities(requestApi: RadarLayer, data: CapabilitiesData): List<TimeMoment>? = when (requestApi) {
        RadarLayer.FORECA_JAPAN_RADAR,
        RadarLayer.FORECA_AUSTRALIA_RADAR,
        RadarLayer.FORECA_EU_RADAR,
        RadarLayer.FORECA_NA_RADAR
        -> buildCapabilityList(requestApi, data)
        RadarLayer.FORECA_PRECIP_FORECAST_15MIN,
        RadarLayer.FORECA_PRECIP_FORECAST
        -> buildTimeMoments(requestApi, checkNotNull(checkNotNull(data.getImageData(requestApi.index)).times))
        else -> null
    }

}
