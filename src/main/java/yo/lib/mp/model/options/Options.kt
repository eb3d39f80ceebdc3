/*
 * Owns the options file and the save cycle for the whole options tree. The companion builds the
 * tree once, attaching every child node to the GeneralOptions root. A change calls invalidate,
 * which schedules a delayed validate. On the worker thread that validate dispatches onBeforeSave,
 * serialises the tree and writes it with a disk save task, then dispatches onChange. Loading must
 * mark the options loaded and enable modifications before any invalidate; otherwise invalidate or
 * validate fails its check.
 */
package yo.lib.mp.model.options

import app.core2.Callback2
import app.core2.logInfo
import app.core2.workerThread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.json.JsonDiskSaveTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.DelayedAction

open class Options {
    /**
     * Until enableModifications is called, invalidate throws, which blocks changes made before
     * loading has finished.
     */
    private var isModificationsEnabled = false
    /**
     * A single flag, so any number of save requests made while a write is running collapse into
     * one follow-up save.
     */
    private var isSavePending = false
    var isLoaded = false
    private var isMainThreadProtectionEnabled = false
    @JvmField
    var onChange = EventSignal<Event>()
    @JvmField
    var onSaveTaskLaunch = EventSignal<TaskEvent>()
    var onBeforeSave = EventSignal<Event>()
    val path = "${StorageLocations.filesDirPath}/$DEFAULT_FILE_NAME"
    @JvmField
    var loadTask = OptionsLoadTask(this)
    /**
     * Non-null while a write is in flight; save uses it to decide whether to start a write or
     * defer one.
     */
    private var runningSaveTask: SaveTask? = null
    private val validateAction: DelayedAction

    private val onValidate = object: Callback2 {
        override fun run() {
            workerThread.assertThread()
            // A save before loading would overwrite the file with defaults.
            check(isLoaded) { "Options are not loaded yet" }
            onBeforeSave.dispatch(null)
            save()
            onChange.dispatch(null)
        }
    }

    /**
     * Runs when a write ends. If saves were requested meanwhile, it serialises the tree now, so
     * the follow-up holds the latest state. It then subscribes itself to the new task, which keeps
     * the chain going until no request is pending.
     */
    private val onSaveTaskFinish = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            runningSaveTask?.onFinishSignal?.removeListener(this)
            runningSaveTask = null
            if (!isSavePending) {
                return
            }
            isSavePending = false
            val json = writeJson()
            val options = this@Options
            val task = SaveTask(json)
            task.onFinishSignal.addListener(this)
            task.start()
            options.runningSaveTask = task
            logInfo("Options, save finish")
        }
    }

    companion object {
        private const val DEFAULT_FILE_NAME = "options.json"
        @JvmField
        var LOAD_TEST_FILE = false
        var areChildrenAdded = false
        val root: OptionsNode = GeneralOptions
        /**
         * Runs once per class load; children are written to JSON in this order.
         */
        init {
            root.addChild(WeatherOptions)
            root.addChild(UserWeatherOptions)
            root.addChild(UnitSystemOptions)
            root.addChild(LicenseOptions)
            root.addChild(UiOptions)
            root.addChild(SoundOptions)
            root.addChild(DebugOptions)
            root.addChild(GameOptions)
            root.addChild(PelsaLixOptions)
        }
    }

    init {
        logInfo("Options, path=$path")
        validateAction = DelayedAction(onValidate, "Options.validate")
    }

    /**
     * Only schedules the action, so several changes in a row lead to a single validate and save.
     */
    fun invalidate() {
        check(isModificationsEnabled) { "Options modification is not allowed yet" }
        workerThread.assertThread()
        validateAction.schedule()
    }

    fun writeJson(): JsonObject {
        val json = HashMap<String, JsonElement>()
        root.writeJson(json)
        return JsonObject(json)
    }

    private fun save() {
        logInfo("Options.save()")
        workerThread.assertThread()
        if (runningSaveTask != null) {
            logInfo("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }
        val json = writeJson()
        val task = SaveTask(json)
        runningSaveTask = task
        task.onFinishSignal.addListener(onSaveTaskFinish)
        task.start()
    }

    /**
     * Inner so it can use the outer path and report its start through onSaveTaskLaunch.
     */
    private inner class SaveTask(json: JsonObject): JsonDiskSaveTask(path, json) {
        override fun doStart() {
            super.doStart()
            val event = TaskEvent(TaskEvent.START_EVENT)
            event.target = this
            onSaveTaskLaunch.dispatch(event)
        }
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    @Suppress("unused")
    fun disableModifications() {
        isModificationsEnabled = false
    }

    /**
     * Runs the validate step at once rather than waiting for the delay, so it needs isLoaded to be
     * true already.
     */
    fun apply(): Options {
        validateAction.runNow()
        return this
    }

    fun readJson(json: JsonObject?) {
        root.readJson(json)
    }

    @Suppress("unused")
    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }


}
