/*
 * Shows the weather update status line for a moment model: an "Updating weather" notice while a
 * load runs, load errors, missing or expired weather, the time of the last update and a details
 * line naming the observing station. Model changes, network changes, weather task signals and a
 * refresh timer all end in updateView, which recomputes the whole panel from current state. Task
 * and network listeners may fire off the main thread, so they hand their results to
 * threadController.post before touching view state. doInit must run before updateView, and
 * doStageAdded and doStageRemoved register and unregister every listener as a pair.
 */
package ui.weather

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.download.FeatureFlags
import app.download.NetworkMonitor
import app.graphics.HorizontalLayout
import app.graphics.VerticalLayout
import i18n.Strings
import layout.Limit
import app.texture.AssetHub
import app.time.DelayTimer
import app.tooltip.Control
import app.tooltip.DisplayGroup
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.gl.ui.IPressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.isHit
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.setPivotX
import rs.lib.mp.pixi.setPivotY
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.isDisposed
import text2.setText
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadedTask
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil
import app.timebar.temperature.TimeBarView

class WeatherStatePanel(momentModel: MomentModel) : Control(DisplayGroup(buildLayoutConfig())) {
    private val model: MomentModel = momentModel
    private var editMode = false
    @JvmField
    var currentSettingsEvent = EventSignal<String>()
    @JvmField
    var reloadEvent = EventSignal<Any>()
    @JvmField
    var allowUpdates = true

    /**
     * Where the TV screen puts the panel: the time bar it belongs to, its offsets in px from the
     * bar's top and right, and whether it sits at the bottom. A hidden panel stays out of view.
     */
    private var attachedTimeBar: TimeBarView? = null
    private var atBottom = true
    var topMargin = 0
    var right = 0
    var hidden = false
        set(value) {
            field = value
            // Setting true hides the panel at once; setting false shows nothing by itself, and the
            // next updateView decides visibility.
            if (value) isVisible = false
        }

    fun setTimeBar(value: TimeBarView) { attachedTimeBar = value }

    fun setBottom(value: Boolean) { atBottom = value }

    private lateinit var labelButton: Button2
    private lateinit var reloadButton: Button2
    private lateinit var detailsButton: Button2
    private lateinit var changeButton: Button2
    private lateinit var horizontalContainer: DisplayGroup
    private var pendingChange = false
    /**
     * Started only after a manually requested load finishes; while it runs, updateView shows an
     * error or the update time, and each change event from it triggers another updateView.
     */
    private var refreshTimer = DelayTimer(1000L, 1)
    private lateinit var pencilIcon: TextureSprite
    private lateinit var smallPencilIcon: TextureSprite
    private var updating = false
    private var expiredNotified = false
    private var connected = false
    private var lastError: RsError? = null
    private var currentWeatherTask: CompositeTask? = null

    /**
     * Reads the connection state on the thread that delivers the network event, then applies it
     * and redraws on the main thread through threadController.
     */
    private val mainThreadListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val isOnline = NetworkMonitor.isConnected
            threadController.post {
                connected = isOnline
                updateView()
            }
        }
    }

    init {
        name = "weatherStatePanel"
        this.isVisible = false
        this.alpha = 0f
    }

    private val reloadClickListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Loading runs on the worker thread so the press handler returns at once; the new task
            // then reaches the panel through newTaskListener.
            getWorkerThread().execute {
                model.location.weather.loadWeather(true, 0L, true)
            }
        }
    }

    private val momentDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val event = value as DeltaEvent
            val delta = event.delta as MomentModelDelta
            // Redraws only for deltas that touch weather or mark the whole moment as changed.
            if (delta.all || delta.weather) {
                this@WeatherStatePanel.updateView()
            }
        }
    }

    // Whether any weather load inside the task, nested ones included, was requested manually.
    private fun hasManualRequest(task: CompositeTask): Boolean {
        // Scans every child without stopping early, unwrapping each ThreadedTask to its target and
        // recursing into nested composites; for example, a composite holding a ThreadedTask around
        // a composite with one manual load returns true.
        var manual = false
        val childCount: Int = task.children.size
        for (i in 0 until childCount) {
            var child: Task2 = task.children[i]
            if (child is ThreadedTask) {
                val threadedTask: ThreadedTask = child as ThreadedTask
                child = threadedTask.targetTask ?: throw NullPointerException("task.target is null")
            }
            if (child is CompositeTask) {
                if (hasManualRequest(child as CompositeTask)) {
                    manual = true
                }
            } else {
                val loadTask: WeatherLoadTask = child as WeatherLoadTask
                if (loadTask.request.manual) {
                    manual = true
                }
            }
        }
        return manual
    }

    private val newTaskListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // A previous task should already have been cleared by taskFinishListener, so a
            // leftover one is only reported, then replaced.
            if (currentWeatherTask != null) {
                CrashReporter.logException(IllegalStateException("myCurrentWeatherTask is not null"))
            }
            val task: CompositeTask = (value as TaskEvent).task as CompositeTask
            // A finished task will not fire its finish signal again, so subscribing to it would
            // leave updating stuck at true.
            if (task.isFinished()) {
                return
            }
            currentWeatherTask = task
            task.onProgressSignal.addListener(this@WeatherStatePanel.taskProgressListener)
            task.onFinishSignal.addListener(this@WeatherStatePanel.taskFinishListener)
            threadController.post {
                updating = true
                updateView()
            }
        }
    }

    private val taskFinishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // The finished task is kept locally because currentWeatherTask is cleared below,
            // before hasManualRequest runs.
            val task: CompositeTask = currentWeatherTask
                ?: throw NullPointerException("myCurrentWeatherTask is null")
            if (currentWeatherTask != null) {
                currentWeatherTask!!.onFinishSignal.removeListener(this)
                currentWeatherTask!!.onProgressSignal.removeListener(this@WeatherStatePanel.taskProgressListener)
            }
            currentWeatherTask = null
            // Computed here, before the post, so the main-thread block does not depend on the
            // task's children.
            val manual: Boolean = this@WeatherStatePanel.hasManualRequest(task)
            threadController.post {
                updating = false
                if (manual) {
                    refreshTimer.start()
                }
                updateView()
            }
            // With the flag enabled, the "Weather expired" branch of updateView is skipped until
            // the next finished task resets this.
            this@WeatherStatePanel.expiredNotified = FeatureFlags.isEnabled()
        }
    }

    private val taskProgressListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
        }
    }

    private val tickerListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            this@WeatherStatePanel.updateView()
        }
    }

    private fun handleMotionDown(event: RsMotionEvent) {
        // A press already consumed by another handler neither starts a press on the panel nor
        // leads to an action on release.
        if (event.consumed) {
            return
        }
        setPressed(true)
    }

    private fun handleMotionUp(event: RsMotionEvent) {
        val pressed = this.isPressed()
        // The release acts only if the press began here, the pointer is still over the panel and
        // nothing consumed the event; a visible change button takes precedence over the reload
        // request.
        if (pressed && this.isHit() && !event.consumed) {
            if (this.changeButton.isVisible) {
                this.currentSettingsEvent.dispatch("currentSettings")
            } else if (this.lastError != null) {
                this.reloadEvent.dispatch(null)
            }
        }
        setPressed(false)
    }

    private fun updatePressedState() {
        // The content is drawn pressed only while the pointer stays over the panel, so dragging
        // off the panel unpresses it visually.
        val pressed: Boolean = this.isPressed() && this.isHit()
        val displayObject = this.content
        if (displayObject is IPressable) {
            displayObject.setPressed(pressed)
        }
        this.updateView()
    }

    private val motionListener: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent?) {
            val event = value as RsMotionEvent
            // Every motion event is marked handled, including ones the panel ignores.
            event.setHandled(true)
            if (event.isPress()) {
                this@WeatherStatePanel.handleMotionDown(event)
            } else if (event.isMove()) {
                onPressedChanged()
            } else if (event.isRelease()) {
                this@WeatherStatePanel.handleMotionUp(event)
            }
        }
    }

    override fun doDispose() {
        // Stopping the timer keeps its change events from calling updateView on a disposed panel.
        refreshTimer.stop()
        super.doDispose()
    }

    override fun doInit() {
        val sceneTracker = this.stage?.sceneTracker ?: throw NullPointerException("stage is null")
        val theme = sceneTracker.theme
        val atlas = AssetHub.instance.getAtlas()
            ?: throw IllegalStateException("Required value was null.")

        // Two sprites are taken from the same image so each can carry its own scale: full size for
        // the change button, 0.8 for the details button in edit mode.
        this.pencilIcon = atlas.requireImage("pencil")
        this.pencilIcon.setScaleX(1f)
        this.pencilIcon.setScaleY(1f)

        this.smallPencilIcon = atlas.requireImage("pencil")
        this.smallPencilIcon.setScaleX(0.8f)
        this.smallPencilIcon.setScaleY(0.8f)

        val horizontalLayout = HorizontalLayout()
        horizontalLayout.setCrossAlignment(2)
        this.horizontalContainer = DisplayGroup(horizontalLayout)
        this.horizontalContainer.setAutoLayout(true)

        val displayGroup = this.content
            ?: throw IllegalStateException("Required value was null.")
        // Content order is the horizontal row (label, then reload button), then the change button,
        // then the details button, all stacked by the content's vertical layout.
        displayGroup.addChild(this.horizontalContainer)

        val labelButton = Button2()
        labelButton.transparent = true
        labelButton.name = "yo-transparent-button"
        labelButton.bindProperty("alpha")
        labelButton.bindExtraProperty("color")
        labelButton.prepare()
        labelButton.requireTextField().setText("")
        // The label and the other text buttons are not interactive; presses are handled by the
        // panel as a whole through motionListener.
        labelButton.setInteractive(false)

        this.labelButton = labelButton
        this.horizontalContainer.addChild(labelButton)

        labelButton.validate()

        val reloadButton = Button2()
        reloadButton.transparent = true
        reloadButton.bindProperty("alpha")
        reloadButton.bindExtraProperty("color")
        this.reloadButton = reloadButton
        reloadButton.name = "yo-transparent-button"
        reloadButton.pressSignal.addListener(this.reloadClickListener)

        val scale = sceneTracker.scale
        reloadButton.setIcon(atlas.requireImage("reload"))
        val pivot = 0 * scale
        reloadButton.setPivotX(pivot)
        reloadButton.setPivotY(pivot)
        // Sizes are multiplied by the scene scale, so at scale 2 the reload button is 88 by 88.
        val buttonSize = 44 * scale
        reloadButton.buttonWidth = buttonSize
        reloadButton.buttonHeight = buttonSize
        this.horizontalContainer.addChild(reloadButton)

        val changeButton = Button2()
        changeButton.transparent = true
        changeButton.name = "yo-transparent-button"
        changeButton.bindProperty("alpha")
        changeButton.bindExtraProperty("color")
        changeButton.prepare()
        changeButton.setIconPadding(0f)
        changeButton.setIconMargin(0f)
        changeButton.requireTextField().setText(Strings.localize("Change"))
        changeButton.setIcon(this.pencilIcon)
        changeButton.setIconPosition(2)
        changeButton.setInteractive(false)
        this.changeButton = changeButton
        changeButton.validate()
        displayGroup.addChild(changeButton)

        // Both the change button and the details button start hidden, and updateView alone decides
        // when they appear.
        changeButton.isVisible = false
        val detailsButton = Button2()
        detailsButton.name = "yo-transparent-button"
        detailsButton.transparent = true
        detailsButton.bindProperty("alpha")
        detailsButton.bindExtraProperty("color")
        detailsButton.prepare()
        detailsButton.setIconPadding(0f)
        detailsButton.setIconMargin(0f)
        detailsButton.requireTextField().style = theme.labelStyle
        // Caps the details text width at 300 times the scene scale.
        detailsButton.requireTextField().maxWidth = 300 * scale
        detailsButton.setInteractive(false)
        detailsButton.setIconPosition(1)
        this.detailsButton = detailsButton
        detailsButton.isVisible = false
        detailsButton.validate()
        displayGroup.addChild(detailsButton)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val sceneTracker = this.stage?.sceneTracker ?: throw NullPointerException("stage is null")
        val scale: Float = sceneTracker.scale
        val horizontalLayout = this.horizontalContainer.getLayout() as HorizontalLayout
        // Spacing is applied here rather than in doInit, and uses the scale of the stage the panel
        // has just joined.
        horizontalLayout.setItemSpacing(10 * scale)
        this.refreshTimer.changeEvent.addListener(this.tickerListener)
        this.onMotion.addListener(this.motionListener)
        this.model.onChange.addListener(this.momentDeltaListener)
        this.model.location.weather.onNewTask.addListener(this.newTaskListener)
        // Network registration and adopting a task that was already running happen on the worker
        // thread; the disposed check skips this when the panel was disposed before the block ran.
        getWorkerThread().submit {
            if (this@WeatherStatePanel.isDisposed()) {
                return@submit
            }
            this@WeatherStatePanel.connected = NetworkMonitor.isConnected
            NetworkMonitor.networkChangedEvent.addListener(this@WeatherStatePanel.mainThreadListener)
            // A load started before the panel joined the stage never reaches newTaskListener, so
            // it is picked up here to get its finish signal.
            this@WeatherStatePanel.currentWeatherTask = this@WeatherStatePanel.model.location.weather.weatherTask
            if (this@WeatherStatePanel.currentWeatherTask != null) {
                this@WeatherStatePanel.currentWeatherTask!!.onFinishSignal.addListener(this@WeatherStatePanel.taskFinishListener)
                this@WeatherStatePanel.currentWeatherTask!!.onProgressSignal.addListener(this@WeatherStatePanel.taskProgressListener)
            }
            threadController.post {
                updateView()
            }
        }
        // Draws once immediately with the state known so far; the posted updateView redraws after
        // the worker thread has read the connection and task state.
        this.updateView()
    }

    override fun doStageRemoved() {
        // Unregistering runs on the same worker thread that registered, so it happens after any
        // pending registration block from doStageAdded.
        getWorkerThread().submit {
            NetworkMonitor.networkChangedEvent.removeListener(this@WeatherStatePanel.mainThreadListener)
            if (this@WeatherStatePanel.currentWeatherTask != null) {
                this@WeatherStatePanel.currentWeatherTask!!.onFinishSignal.removeListener(this@WeatherStatePanel.taskFinishListener)
                this@WeatherStatePanel.currentWeatherTask!!.onProgressSignal.removeListener(this@WeatherStatePanel.taskProgressListener)
                this@WeatherStatePanel.currentWeatherTask = null
            }
        }
        this.model.onChange.removeListener(this.momentDeltaListener)
        this.model.location.weather.onNewTask.removeListener(this.newTaskListener)
        this.refreshTimer.changeEvent.removeListener(this.tickerListener)
        this.onMotion.removeListener(this.motionListener)
        super.doStageRemoved()
    }

    /** The line (the HUD's read conflict) that the panel keeps clear of. */
    private var readConflict: Limit? = null

    fun setReadConflict(value: Limit?) {
        readConflict = value
    }

    fun setEditMode(editMode: Boolean) {
        // Repeated calls with the same value do nothing.
        if (this.editMode == editMode) {
            return
        }
        this.editMode = editMode
        // The panel takes touches only in edit mode, and in that mode the details button carries
        // the small pencil icon.
        this.setInteractive(editMode)
        // Before doInit the buttons do not exist yet, so only the flag and interactivity are set.
        if (this.isInitialized) {
            var smallPencilIcon: TextureSprite? = null
            if (editMode) {
                smallPencilIcon = this.smallPencilIcon
            }
            this.detailsButton.setIcon(smallPencilIcon)
        }
    }

    fun updateView() {
        val model = this.model
        val weather = model.weather
        val cityInfo = model.location.resolveCityInfo()
        // Source, error and expiry are read from the weather being shown, or from the original
        // weather when a substitute is shown, so the status describes the real observation.
        var current = weather.source == "current"
        var updateError = weather.error?.let { RsError(it, null) }
        var expired = weather.isExpired
        if (weather.isSubstituted) {
            val originalWeather = weather.originalWeather
            current = originalWeather.source == "current"
            updateError = originalWeather.error?.let { RsError(it, null) }
            expired = originalWeather.isExpired
        }
        var stationInfo: StationInfo? = null
        // A station is looked up only for current weather, trying the city's station info first
        // and then the server's.
        if (current) {
            stationInfo = cityInfo?.stationInfo
            if (stationInfo == null) {
                stationInfo = cityInfo?.serverInfo?.getStationInfo()
            }
        }

        // A personal weather station (isPws) counts as out of order only while online and only
        // when its data failed or expired; for example, a PWS with expired data and a connection
        // makes this true.
        val locationOutOfOrder = stationInfo != null && stationInfo.isPws && this.connected &&
                (updateError != null || expired)

        // The reload button needs every condition: no load running, an error present, a
        // connection, updates allowed and an error id other than "internetAccessLocked".
        this.reloadButton.isVisible = !updating && updateError != null && this.connected && this.allowUpdates &&
                updateError.id != "internetAccessLocked"
        this.horizontalContainer.invalidateAll()
        this.lastError = updateError
        val errorText = if (updateError != null) Strings.localize(updateError.errorMessage ?: "Update error") else null
        val useDayTime = !this.model.isNight
        val labelTextField = labelButton.getTextField()
            ?: throw IllegalStateException("Required value was null.")
        val show: Boolean
        val errorShown: Boolean
        val expiredShown: Boolean
        // The branches are checked in priority order: a running load, then an error while the
        // refresh timer runs, then no weather, then expired weather not yet notified, then the
        // update time.
        if (updating) {
            labelTextField.setText(Strings.localize("Updating weather") + "...")
            labelButton.setIcon(null as TextureSprite?)
            show = true
            errorShown = false
            expiredShown = false
        } else if (updateError != null && this.allowUpdates && updateError.id != "internetAccessLocked" && this.refreshTimer.isRunning) {
            labelTextField.setText(Strings.localize(errorText ?: "Update error"))
            show = true
            errorShown = true
            expiredShown = false
        } else if (!weather.have) {
            var text = Strings.localize("No weather")
            if (!this.connected) {
                text = Strings.localize("No connection")
            }
            labelTextField.setText(text)
            show = true
            errorShown = false
            expiredShown = false
        } else if (expired && this.allowUpdates && !this.expiredNotified) {
            var text = Strings.localize("Weather expired")
            if (weather.isSubstituted) {
                text = Strings.localize("Forecast displayed")
            }
            // "Station is out of order" overrides both the expired and the substitute text.
            if (locationOutOfOrder) {
                text = Strings.localize("Station is out of order")
            }
            labelTextField.setText(text)
            show = true
            errorShown = false
            expiredShown = true
        } else {
            // Without a recent manual load there is nothing to report, so the panel hides, except
            // in debug mode, where it shows while pressed.
            if (!refreshTimer.isRunning) {
                show = if (Config.debugMode) isPressed() else false
            } else {
                labelTextField.setText(WeatherUtil.formatUpdateTime(weather, useDayTime))
                show = true
            }
            errorShown = false
            expiredShown = false
        }

        this.labelButton.isVisible = true

        // The change button appears only when an out-of-order station caused the error or expired
        // message shown, and it is labelled with the station name when one is known.
        this.changeButton.isVisible = locationOutOfOrder && (errorShown || expiredShown)
        if (this.changeButton.isVisible) {
            if (stationInfo != null) {
                this.changeButton.setText(stationInfo.name)
            } else {
                this.changeButton.setText(Strings.localize("Change"))
            }
        }

        // When the panel is neither to be shown nor currently visible, nothing is updated, so a
        // hidden panel does no layout work.
        if (show || isVisible) {
            // During a load, details stay hidden only when there is no error and no connection.
            val showDetails = !updating || updateError != null || this.connected
            if (this.detailsButton.isVisible != showDetails) {
                this.detailsButton.isVisible = showDetails
                (this.content as DisplayGroup? ?: throw IllegalStateException("Required value was null.")).invalidate()
                invalidate()
            }

            if (showDetails) {
                var details = ""
                if (weather.source == "current") {
                    if (stationInfo != null) {
                        val stationName = stationInfo.name
                        details = stationName ?: ""

                        if (stationName != null) {
                            val stationSimpleId = stationInfo.simpleId

                            // The id is prefixed only when it differs from the name; for a station
                            // with id "KXYZ" and name "Main St" this gives "KXYZ - Main St".
                            if (stationSimpleId != null && stationSimpleId != stationName) {
                                details = stationSimpleId + " - " + stationName
                            }

                            // Stations that are not personal weather stations get the localized
                            // "Airport" prefix, giving "Airport KXYZ - Main St".
                            if (!stationInfo.isPws) details = Strings.localize("Airport") + " " + details
                        }
                    }
                }

                if (stationInfo != null && expiredShown) {
                    details = details + "\n" + Strings.localize("Observed")
                    // For substituted weather, the observation time comes from the original
                    // weather, matching the expiry checked above.
                    var updateTime = weather.updateTime.value
                    if (weather.isSubstituted) {
                        updateTime = weather.originalWeather.updateTime
                    }
                    details = details + " " + WeatherUtil.formatUpdateTimeWhen(updateTime)
                }
                // When offline with weather present, "No connection" replaces all other details.
                if (!this.connected && weather.have) {
                    details = Strings.localize("No connection")
                }

                this.detailsButton.requireTextField().setText(details)
                // An empty details string hides the button, so the panel collapses to the label
                // line.
                this.detailsButton.isVisible = details != ""
                this.detailsButton.invalidate()
                this.invalidate()
            }
            // Resets alpha before the panel first appears.
            if (show && !this.isVisible) {
                this.alpha = 0.0f
            }
            var alphaValue = 0.0f
            if (show) {
                alphaValue = 1.0f
            }
            this.alpha = alphaValue
            // Alpha follows show, but visibility also requires hidden to be false, so a hidden
            // panel stays invisible whatever the status.
            this.isVisible = show && !hidden
            this.invalidate()
            this.labelButton.invalidate()
            this.horizontalContainer.invalidate()
            this.validate()
        }
    }

    override fun setPressed(pressed: Boolean) {
        // Repeated calls with the same state are ignored, so updatePressedState and updateView run
        // only on real changes.
        if (super.isPressed() == pressed) {
            return
        }
        super.setPressed(pressed)
        updatePressedState()
    }

    private fun onPressedChanged() {
        // Called on pointer moves so the pressed look follows whether the pointer is still over
        // the panel.
        updatePressedState()
    }

    /** The control skins give the panel its background as its up skin. */
    fun setBackground(value: DisplayObject?) = setUpSkin(value)

    fun resetPressed() {
        setPressed(false)
    }

    fun getLastError(): RsError? {
        return this.lastError
    }

    public override fun isPressed(): Boolean {
        // handleMotionUp and updatePressedState read the inherited pressed state through this
        // method.
        return super.isPressed()
    }

    companion object {
        private fun buildLayoutConfig(): VerticalLayout {
            // Supplies the layout for the content group that the constructor passes to the base
            // Control.
            val layoutConfig = VerticalLayout()
            layoutConfig.setCrossAlignment(5)
            return layoutConfig
        }
    }
}
