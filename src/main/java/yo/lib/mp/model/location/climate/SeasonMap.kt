/*
 * Parses a slash-separated season text such as "03.01:spring/06.01:summer" into a list of
 * SeasonMapItem entries. Each entry holds a timestamp in a fixed reference year and a season id.
 * Lookups then find which entry a date falls in, using a two-entry cache keyed by the formatted
 * date, or pick the nearer of two neighbouring seasons by day distance. Parsing runs from the
 * constructor, and copy re-parses the original text. Malformed tokens are logged and skipped
 * rather than failing the whole parse.
 */
package yo.lib.mp.model.location.climate

import app.core2.CrashReporter
import app.core2.QueueCache
import app.core2.logError
import app.time.DateTimeUtil
import app.time.IsoDateFormat
import app.time.TimeText
import java.util.Calendar

class SeasonMap(val text: String?) {
    var name: String? = null
    /**
     * Rebuilt from scratch by each parse call; findSeasonIndex and findClosestSeasonToDate index
     * into it directly.
     */
    var sequence: MutableList<SeasonMapItem> = ArrayList()
    init {
        text?.let {
            parse(it)
        }
    }
    /**
     * Created on the first findSeasonIndex call.
     */
    private var dateToSeasonIndexCache: QueueCache? = null

    /**
     * Finds season item in the season sequence and returns season index in the item list.
     * Linear time to the season sequence number
     */
    private fun findSeasonIndexImpl(date: Long): Float {
        if (sequence.isEmpty()) {
            logError("SeasonMap.findSeasonIndex(), " + "season sequence is empty")
            return Float.NaN
        }
        // Scans for the first entry for which compareDates(date, entry.date, false) is negative
        // and returns the entry before it, wrapping around. With four entries, a hit at i = 0
        // gives 3. When no entry qualifies, the last index is returned.
        for (i in 0 until sequence.size) {
            if (DateTimeUtil.compareDates(date, sequence[i].date, false) < 0) {
                val seasonIndex = (i - 1 + sequence.size) % sequence.size
                return seasonIndex.toFloat()
            }
        }
        return (sequence.size - 1).toFloat()
    }

    fun findClosestSeasonToDate(nextSeasonIndex: Int, date: Long): SeasonMapItem? {
        // Expects nextSeasonIndex to lie within the sequence. With one entry that entry is
        // returned, and with two the entry before nextSeasonIndex. Returned items are copies, so
        // callers may change them without touching the sequence.
        if (sequence.isEmpty()) {
            logError("season sequence is empty")
            return null
        }
        if (sequence.size == 1) {
            return SeasonMapItem(sequence[nextSeasonIndex])
        }
        val prevSeasonIndex = (nextSeasonIndex - 1 + sequence.size) % sequence.size
        val prevSeason = SeasonMapItem(sequence[prevSeasonIndex])
        if (sequence.size == 2) {
            return prevSeason
        }
        val nextSeason = SeasonMapItem(sequence[(nextSeasonIndex + 1) % sequence.size])
        val calendar = IsoDateFormat.currentCalendar()
        // prev
        calendar.setTimeMillis(prevSeason.date)
        val prevMonth = calendar.get(Calendar.MONTH)
        // next
        calendar.setTimeMillis(nextSeason.date)
        val nextDay = calendar.get(Calendar.DAY_OF_MONTH)
        val nextMonth = calendar.get(Calendar.MONTH)
        var prevDelta: Long = 0
        var nextDelta: Long = 0
        // prev
        calendar.setTimeMillis(date)
        // Moves the date into the previous season's month, keeping its day of month and year. If
        // the day count comes out negative, the year is moved back one and the count recomputed;
        // values outside 0..366 are only reported.
        calendar[Calendar.MONTH] = prevMonth
        prevDelta = DateTimeUtil.daysBetween(date, calendar.timeMillis)
        if (prevDelta < 0) {
            // date is next year
            val year = calendar.get(Calendar.YEAR)
            calendar[Calendar.YEAR] = year - 1
            prevDelta = DateTimeUtil.daysBetween(date, calendar.timeMillis)
        }
        if (prevDelta < 0 || prevDelta > 366) {
            CrashReporter.recordException(IllegalStateException("unexpected prevDelta value, prevDelta=$prevDelta"))
        }
        // next
        calendar[Calendar.MONTH] = nextMonth
        calendar[Calendar.DAY_OF_MONTH] = nextDay
        nextDelta = DateTimeUtil.daysBetween(calendar.timeMillis, date)
        if (nextDelta < 0) {
            // date is next year
            val year = calendar.get(Calendar.YEAR)
            calendar[Calendar.YEAR] = year + 1
            nextDelta = DateTimeUtil.daysBetween(calendar.timeMillis, date)
        }
        if (nextDelta < 0 || nextDelta > 366) logError("unexpected nextDelta value, nextDelta=$nextDelta")
        // Ties go to the next season.
        return if (prevDelta >= nextDelta) nextSeason else prevSeason
    }

    fun findSeasonIndex(date: Long): Int {
        var seasonIndex = Float.NaN
        if (dateToSeasonIndexCache == null) {
            dateToSeasonIndexCache = QueueCache(2)
        }
        val cache = dateToSeasonIndexCache
        val dateKey = checkNotNull(DateTimeUtil.formatDateTime(date))
        val obj = cache!![dateKey]
        if (obj is Float) {
            seasonIndex = obj
        }
        if (seasonIndex.isNaN()) {
            seasonIndex = findSeasonIndexImpl(date)
            // Keeps the cache small: the oldest key is dropped before adding once more than two
            // are held. A NaN result from an empty sequence is stored but never taken as a hit, so
            // it is recomputed on each call, and NaN.toInt() returns 0.
            if (cache.size() > 2) {
                cache.removeOldest()
            }
            cache.put(dateKey, seasonIndex)
        }
        return seasonIndex.toInt()
    }

    fun parse(text: String) {
        // Each token has the form "mm.dd:seasonId". A lone token without a colon, such as
        // "winter", becomes a single undated item with date 0. Tokens with an unknown season id,
        // no dot, or a non-numeric month or day are logged and skipped.
        sequence.clear()
        val titems = Regex("/").split(text, 0).toTypedArray()
        var lastTime: Long = 0
        var i = 0
        var m = 0
        while (i < titems.size) {
            var titem = titems[i]
            var columnIndex = titem.indexOf(":")
            if (columnIndex == -1) {
                if (titems.size != 1) {
                    logError("format error, column is missing, titem  $titem")
                    i++
                    continue
                }
                columnIndex = 0
            }
            val tdate = if (columnIndex != 0) titem.substring(0, columnIndex) else null // may be null
            titem = if (columnIndex != 0) titem.substring(columnIndex + 1) else titem
            val seasonId = titem
            if (!isValidSeasonId(seasonId)) {
                logError("seasonId is invalid, value: $seasonId")
                i++
                continue
            }
            var item: SeasonMapItem? = null
            if (tdate != null) {
                var stamp: Long = 0
                titem = tdate
                val dotIndex = titem.indexOf(".")
                if (dotIndex == -1) {
                    logError("format error, dot is missing, tdate  $titem")
                    i++
                    continue
                }
                var month = 0
                var date = 0
                try {
                    // XXX: proper date parsing
                    titem = titem.substring(0, dotIndex)
                    month = titem.toInt()
                    titem = tdate.substring(dotIndex + 1)
                    date = titem.toInt()
                } catch (t: NumberFormatException) {
                    logError("date format error, tdate  $tdate")
                    i++
                    continue
                }
                // Counts days from the start of 2013: the days before the parsed month, plus the
                // day minus one. The count is scaled to milliseconds and added to a fixed base,
                // with a further two hours.
                val daysBeforeMonth = TimeText.daysBeforeMonth(month, 2013)
                val days = daysBeforeMonth + (date - 1)
                stamp = days * DateTimeUtil.MILLISECONDS_PER_DAY + 1356998400891L
                stamp += (2 * 60 * 60 * 1000).toLong()
                item = SeasonMapItem(stamp, seasonId)
                // m is where the next dated item goes. When this check against the previous stamp
                // holds, the new item is inserted at the previous item's slot, in front of it,
                // instead of after it. Undated items are appended at the end regardless of m.
                if (lastTime != 0L && DateTimeUtil.daysBetween(lastTime, stamp) >= 0) {
                    m--
                }
                sequence.add(m, item)
                m++
                lastTime = stamp
            } else {
                item = SeasonMapItem(0, seasonId)
                sequence.add(item)
            }
            i++
        }
    }

    override fun toString(): String {
        // season item format is: [mm.dd:]<season_id>
        val sb = StringBuilder()
        name?.let {
            sb.append(it)
            sb.append(", ")
        }
        for (i in sequence) {
            if (sb.isNotEmpty()) sb.append("/")
            sb.append(i.toString())
        }
        return sb.toString()
    }

    fun copy(): SeasonMap {
        // Re-parses text, so a name, or any change made to sequence after construction, is not
        // carried into the copy.
        return SeasonMap(text)
    }

    companion object {
        const val SEASON_WINTER = "winter"
        const val SEASON_SPRING = "spring"
        const val SEASON_SUMMER = "summer"
        const val SEASON_AUTUMN = "autumn"
        const val SEASON_NAKED = "naked"

        @JvmField
        val SEASONS = ArrayList<String>()
        @JvmField
        val SEASON_NAMES = HashMap<String, String>()

        fun isValidSeasonId(seasonId: String): Boolean {
            // Checks membership in SEASONS, which the companion init fills, so only the five ids
            // listed there pass.
            return SEASONS.contains(seasonId)
        }

        init {
            SEASONS.add(SEASON_WINTER)
            SEASONS.add(SEASON_SPRING)
            SEASONS.add(SEASON_SUMMER)
            SEASONS.add(SEASON_AUTUMN)
            SEASONS.add(SEASON_NAKED)
            SEASON_NAMES[SEASON_WINTER] = "Winter"
            SEASON_NAMES[SEASON_SPRING] = "Spring"
            SEASON_NAMES[SEASON_SUMMER] = "Summer"
            SEASON_NAMES[SEASON_AUTUMN] = "Autumn"
            SEASON_NAMES[SEASON_NAKED] = "Naked"
        }
    }
}
