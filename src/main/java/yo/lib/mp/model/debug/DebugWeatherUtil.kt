/*
 * Shifts the timestamps in weather JSON so stored data looks current for debugging. Each function
 * computes one millisecond offset and adds it to every time field it touches. It rebuilds the
 * immutable JSON objects from mutable map copies and puts the new nested objects back into the
 * outer map. Current weather is aligned to a given observation time, while forecasts are moved by
 * whole days toward today, corrected by an hour offset.
 */
package yo.lib.mp.model.debug

import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

object DebugWeatherUtil {
	@JvmStatic
	fun adjustCurrentDomStartTime(json: JsonObject, l: Long): JsonObject {
		val o = json.toMutableMap()
		val oldStart = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(JsonHelper.getObject(json, "observationTime"), "value"))
		val d = l - oldStart
		JsonHelper.putString(o, "downloadTime", DateTimeUtil.formatDateTime(DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "downloadTime")) + d))
		val updateTimeValue = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(JsonHelper.getObject(json, "updateTime"), "value")) + d
		val updateTime = checkNotNull(JsonHelper.getObject(json, "updateTime")).toMutableMap()
		JsonHelper.putString(updateTime, "value", DateTimeUtil.formatDateTime(updateTimeValue))
		o["updateTime"] = JsonObject(updateTime)
		val observationTime = checkNotNull(JsonHelper.getObject(json, "observationTime")).toMutableMap()
		JsonHelper.putString(observationTime, "value", DateTimeUtil.formatDateTime(oldStart + d))
		o["observationTime"] = JsonObject(observationTime)
		return JsonObject(o)
	}
	
	@JvmStatic
	fun adjustForecastDomStartTime(forecast: JsonObject?, offsetHours: Float): JsonObject? {
		if (forecast == null) return null
		val o = forecast.toMutableMap()
		val intervals = checkNotNull(JsonHelper.getObject(forecast, "intervals"))
		val m = intervals.toMutableMap()
		o["intervals"] = JsonObject(m)
		val a = checkNotNull(JsonHelper.getArray(intervals, "interval"))
		val newIntervals = a.toMutableList()
		newIntervals.clear()
		// newIntervals is cleared and put in the map now; the loop below adds a shifted copy of
		// each original interval to it.
		JsonHelper.putArray(m, "interval", JsonArray(newIntervals))
		// At least one interval is required, because the first one anchors the day shift.
		val firstInterval = a[0] as JsonObject
		val firstIntervalStart = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(firstInterval, "start"))
		// The offset is the day difference between now at the offset and the first interval, minus
		// the offset itself; e.g. a first interval two days before today with offsetHours 3 gives
		// 2 days minus 10,800,000 ms.
		val d = DateTimeUtil.floorToDay(DateTimeUtil.nowAtOffset(offsetHours)) - DateTimeUtil.floorToDay(firstIntervalStart) - (offsetHours * 3600_000).toLong()
		for (i in 0..a.size - 1){
			val si = a[i] as JsonObject
			val startMs = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(si, "start"))
			val adjustedStartMs = startMs + d
			val adjusted = si.toMutableMap()
			JsonHelper.putString(adjusted, "start", DateTimeUtil.formatDateTime(adjustedStartMs))
			newIntervals.add(JsonObject(adjusted))
			val finish = JsonHelper.getStringOrNull(si, "finish")
			if (finish != null){
				// finish is optional per interval and is only shifted when present.
				JsonHelper.putString(adjusted, "finish", DateTimeUtil.formatDateTime(DateTimeUtil.parseDateLocal(finish) + d))
			}
		}
		// The same offset moves downloadTime, the intervals' finish, and the updateTime,
		// lastUpdateTime and nextUpdateTime values, each of which must be present.
		JsonHelper.putString(o, "downloadTime", DateTimeUtil.formatDateTime(DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(forecast, "downloadTime")) + d))
		JsonHelper.putString(m, "finish", DateTimeUtil.formatDateTime(DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(intervals, "finish")) + d))
		val updateTimeValue = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(JsonHelper.getObject(forecast, "updateTime"), "value")) + d
		val mm = checkNotNull(JsonHelper.getObject(forecast, "updateTime")).toMutableMap()
		JsonHelper.putString(mm, "value", DateTimeUtil.formatDateTime(updateTimeValue))
		o["updateTime"] = JsonObject(mm)
		
		val lastUpdateTimeValue = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(JsonHelper.getObject(forecast, "lastUpdateTime"), "value")) + d
		val mmm = checkNotNull(JsonHelper.getObject(forecast, "lastUpdateTime")).toMutableMap()
		JsonHelper.putString(mmm, "value", DateTimeUtil.formatDateTime(lastUpdateTimeValue))
		o["lastUpdateTime"] = JsonObject(mmm)
		
		val nextUpdateTimeValue = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(JsonHelper.getObject(forecast, "nextUpdateTime"), "value")) + d
		val mmmm = checkNotNull(JsonHelper.getObject(forecast, "nextUpdateTime")).toMutableMap()
		JsonHelper.putString(mmmm, "value", DateTimeUtil.formatDateTime(nextUpdateTimeValue))
		o["nextUpdateTime"] = JsonObject(mmmm)
		return JsonObject(o)
	}
}
