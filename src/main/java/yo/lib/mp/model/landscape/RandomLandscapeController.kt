/*
 * Keeps the random landscape rotation: the current id, a downloaded next id, when to swap them, a
 * per-day download count and a history of up to seven ids, all saved through readJson and
 * writeJson. start loads the saved state and hooks switchTimer to onTickSwitch. seeCurrent marks
 * the current landscape seen and sets the switch time, and onNextReady records a finished
 * download. switchLandscape moves next into current and asks RandomLandscapeDownloadHelper for the
 * following download. The setters of the saved scalar fields call host.invalidate only after
 * readJson has set initialised.
 */
package yo.lib.mp.model.landscape

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.time.DateTimeUtil
import app.time.DelayTimer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import random.RandomSource
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRandomLandscapeController

class RandomLandscapeController(private val host: LandscapeManager) : YoRandomLandscapeController() {
    /**
     * This is the default id. writeJson skips the current object while this default is current, so
     * seen is not saved then and a reload starts it false.
     */
    override var currentId: String = "http://landscape.yowindow.com/l/2469"
        set(value) {
            if (field == value) return
            field = value
            if (this.initialised) host.invalidate()
        }
    override var nextId: String? = null
        set(value) {
            if (field == value) return
            field = value
            if (this.initialised) host.invalidate()
        }
    /**
     * While this is false, scheduleSwitch and switchLandscape fail their check and updateSwitch
     * does nothing.
     */
    private var currentSeen = false
        set(value) {
            if (field == value) return
            field = value
            if (this.initialised) host.invalidate()
        }

    /**
     * Incremented on each switch.
     */
    var counter: Long = 0
        set(value) {
            if (field == value) return
            field = value
            if (this.initialised) host.invalidate()
        }
    private var initialised = false
    private var nextLoadGmt: Long = 0
    /**
     * Runs when switchTimer fires. nextLoadGmt is set before switchLandscape because that call
     * reads it through computeNextLoadDelayMs. For example, with logging off and a random 0.25,
     * the next download lands 1,800,000 ms ahead. With logging on and the one-minute delay from
     * start, the window is 60,000 / 12 = 5,000 ms.
     */
    private val onTickSwitch: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (nextId == null) return

            val delayMs = if (Config.logEnabled) {
                landscapeSwitchDelayMs / 12
            } else {
               7200000L
            }
            // spread the next download randomly over the delay
            nextLoadGmt = DateTimeUtil.now() + (RandomSource.instance.nextDouble() * delayMs).toLong()
            switchLandscape()
        }
    }

    @JvmField
    val onSwitch = EventSignal<Event>()
    private var switchLocalTime: Long = 0
        set(value) {
            val oldValue = field
            if (oldValue == value) return
            // Moving the switch time to another day zeroes the download count, so the limit in
            // onNextReady counts per day of the switch time.
            if (DateTimeUtil.toDays(oldValue) != DateTimeUtil.toDays(value)) todayLandscapeDownloadCount = 0
            field = value
            if (this.initialised) host.invalidate()
        }
    private val switchTimer = DelayTimer(DateTimeUtil.MILLISECONDS_PER_DAY, 1)

    /**
     * This is one day, or one minute when start runs with logging on for all but one Store value.
     * findNextSwitchLocalTime rounds to multiples of it.
     */
    private var landscapeSwitchDelayMs: Long = DateTimeUtil.MILLISECONDS_PER_DAY
    val historyList = ArrayList<String>(7)

    private var todayLandscapeDownloadCount : Long = 0
        set(value) {
            if (field == value) return
            field = value
            if (this.initialised) host.invalidate()
        }

    /**
     * Returns 0 when no load time is set or it has already passed. For example, a nextLoadGmt
     * 600,000 ms ahead returns 600,000, while a wait longer than a day falls back to
     * landscapeSwitchDelayMs.
     */
    private fun computeNextLoadDelayMs(): Long {
        if (DateTimeUtil.isEmpty(nextLoadGmt)) return 0
        val now = DateTimeUtil.now()
        val delay = nextLoadGmt - now
        if (delay < 0) return 0
        if (delay > DateTimeUtil.MILLISECONDS_PER_DAY) {
            val delayJsonProperty = "delayMs"
            CrashReporter.setLong(delayJsonProperty, delay)
            CrashReporter.recordException(IllegalStateException("delay exceeds a day, replaced with regular delay"))
            return landscapeSwitchDelayMs
        } else {
            return delay
        }
    }
    /**
     * Rounds up to the next whole multiple of landscapeSwitchDelayMs, always strictly later. With
     * a 60,000 ms delay and a local now of 125,000, (185,000 / 60,000) * 60,000 = 180,000, and a
     * now of exactly 120,000 also gives 180,000.
     */
    private fun findNextSwitchLocalTime(): Long {
        val localNow = DateTimeUtil.getTimezoneOffsetHours()
        return (localNow + landscapeSwitchDelayMs)/landscapeSwitchDelayMs * landscapeSwitchDelayMs
    }

    private fun readHistory(json: JsonObject?) {
        historyList.clear()
        // Entries without a string id are skipped, and a missing array leaves the list empty.
        val history = JsonHelper.getArray(json, "history") ?: return
        for (i in history.indices) {
            val item = history[i]
            val id = JsonHelper.getStringOrNull(item, "id") ?: continue
            historyList.add(id)
        }
    }
    private fun scheduleSwitch(delayMs: Long) {
        check(currentSeen) { "current is not seen yet" }
        switchTimer.setDelay(delayMs)
        // Cancelling and then starting restarts the countdown with the new delay instead of
        // keeping an earlier one.
        switchTimer.cancel()
        switchTimer.start()
    }
    /**
     * Switches at once when no switch time is stored or it is already due. Otherwise it starts the
     * timer, with the wait capped at one day.
     */
    private fun updateSwitch() {
        if (!currentSeen) return
        if (nextId == null) return
        if (DateTimeUtil.isEmpty(switchLocalTime)) {
            switchLandscape()
            return
        }
        val now = DateTimeUtil.getTimezoneOffsetHours()
        var delayMs = switchLocalTime - now
        if (delayMs <= 0L) {
            switchLandscape()
            return
        }

        if (delayMs > DateTimeUtil.MILLISECONDS_PER_DAY) {
            CrashReporter.recordException(IllegalStateException("delta is longer than 24 hours, rescheduled"))
            delayMs = DateTimeUtil.MILLISECONDS_PER_DAY
        }
        scheduleSwitch(delayMs)
    }

    private fun writeHistory(map: HashMap<String, JsonElement>) {
        val history: MutableList<JsonElement> = ArrayList()
        for (id in historyList) {
            val itemMap = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(itemMap, "id", id)
            history.add(JsonObject(itemMap))
        }
        JsonHelper.putArray(map, "history", JsonArray(history))
    }

    override fun isCurrentExpired(): Boolean {
        val now = DateTimeUtil.getTimezoneOffsetHours()
        // Equal times count as not expired; only a switch time already in the past does.
        return switchLocalTime - now < 0L
    }

    fun onNextReady(landscapeId: String) {
        nextId = landscapeId
        // The limit is only reported, not enforced. With logging off, the third download of a day
        // (count 3) records an exception, yet the next id is still kept.
        todayLandscapeDownloadCount += 1
        if (!Config.logEnabled) {
            val limitHigherThanMax = todayLandscapeDownloadCount > 2L
            if (limitHigherThanMax) {
                val countJsonProperty = "todayLandscapeDownloadCount"
                CrashReporter.setLong(countJsonProperty, todayLandscapeDownloadCount)
                CrashReporter.recordException(IllegalStateException("Too many landscape downloads today"))
            }
        }
        // host.apply runs before updateSwitch, so the host sees the new next id before any switch.
        host.apply()
        updateSwitch()
    }

    fun readJson(json: JsonObject?) {
        val current  = JsonHelper.getObject(json, "current")
        if (current != null) {
            currentId = JsonHelper.getStringOrNull(current, "id") ?:  throw IllegalStateException("current id is null")
            currentSeen = JsonHelper.getBooleanOr(current, "seen", false)
        }
        // Cleared before reading, so a save without a next object leaves none.
        nextId = null
        val next = JsonHelper.getObject(json, "next")
        if (next != null) {
            nextId = JsonHelper.getStringOrNull(next, "id")
        }
        counter = JsonHelper.getLongOr(json, "counter", 0)
        // This is read before the download count because a day change here zeroes the count, which
        // the saved count then overwrites.
        switchLocalTime = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(json, "switchLocalTime"))
        todayLandscapeDownloadCount = JsonHelper.getLongOr(json, "todayLandscapeDownloadCount", 0)
        readHistory(json)
        // Set after all fields so loading them does not invalidate the host.
        initialised = true
    }

    /**
     * Requests a download on every call made while no next id exists. Only the first call for a
     * landscape sets currentSeen and fills an empty switch time.
     */
    fun seeCurrent(): String {
        getWorkerThread().assertThread()
        if (nextId == null) {
            val delay = computeNextLoadDelayMs()
            RandomLandscapeDownloadHelper.scheduleNextDownload(delay)
        }
        if (!currentSeen) {
            currentSeen = true
            if (DateTimeUtil.isEmpty(switchLocalTime)) {
                switchLocalTime = findNextSwitchLocalTime()
            }
        }
        host.apply()
        updateSwitch()
        return currentId
    }

    fun start() {
        readJson(YoModel.landscapeRepo.optionsJson)
        if (Config.logEnabled) {
            if (YoModel.store != Store.HUAWEI) {
                landscapeSwitchDelayMs = 1000L * 60L
            }
        }
        switchTimer.changeEvent.addListener(onTickSwitch)
        // Without a next id no switch is scheduled; onNextReady calls updateSwitch later.
        if (nextId == null) return

        updateSwitch()
    }

    fun switchLandscape() {
        getWorkerThread().assertThread()
        check(currentSeen) { "current is not seen yet" }
        // Removing and then adding moves a repeated id to the end, keeping the list free of
        // duplicates and oldest first. Once it passes seven entries, adding another id drops index
        // 0.
        historyList.remove(currentId)
        historyList.add(currentId)
        if (historyList.size > 7) historyList.removeAt(0)
        currentId = nextId ?: throw IllegalStateException("nextId is null unexpectedly")
        counter += 1
        currentSeen = false
        nextId = null

        // The timer stop and the fresh switch time come before apply and onSwitch.dispatch, so
        // listeners see the finished state.
        if (switchTimer.isRunning) switchTimer.stop()
        switchLocalTime = findNextSwitchLocalTime()
        host.apply()
        onSwitch.dispatch()
        val delay = computeNextLoadDelayMs()
        RandomLandscapeDownloadHelper.scheduleNextDownload(delay)
    }

    /**
     * Writes the keys that readJson reads: current only when it is not the default, next only when
     * present, and history as id objects, oldest first.
     */
    fun writeJson(map: HashMap<String, JsonElement>) {
        if (currentId != "http://landscape.yowindow.com/l/2469") {
            val current = JsonHelper.addChildObject(map, "current")
            JsonHelper.putString(current, "id", currentId)
            JsonHelper.putBooleanIfChanged(current, "seen", currentSeen, false)
        }

        val next = nextId
        if (next != null) JsonHelper.putString(JsonHelper.addChildObject(map, "next"), "id", next)
        JsonHelper.putLong(map, "counter", counter)
        JsonHelper.putString(map, "switchLocalTime", DateTimeUtil.formatDateTime(switchLocalTime))
        JsonHelper.putLong(map, "todayLandscapeDownloadCount", todayLandscapeDownloadCount)
        writeHistory(map)
    }
}
