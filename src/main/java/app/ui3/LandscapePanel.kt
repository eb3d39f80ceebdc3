/*
 * Shows the loading state of the host's current landscape content as a message label, a progress
 * bar and a retry button in a vertical layout. While on stage, the panel listens to the content
 * task's start, progress, error and finish signals and to the host's landscape switch. updateView
 * derives the label text and the visibility of each part from the task. A failed load is retried
 * through loader when the network is up, or through retryPoll on a network change while it is
 * down. Leaving the stage undoes the subscriptions and withdraws the content request.
 */
package app.ui3

import app.core2.AutoRepeater
import app.core2.Config
import app.core2.CrashReporter
import app.core2.LogBuffer
import app.core2.formatThrowable
import app.download.NetworkMonitor
import app.graphics.VerticalLayout
import app.texture.AssetHub
import app.tooltip.Control
import app.tooltip.DisplayGroup
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.gl.ui.Button2
import ui.ProgressBar
import i18n.Strings
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChange
import yo.lib.mp.gl.landscape.core.LandscapeHost
import rs.lib.mp.pixi.setInteractive
import text2.setText
import rs.lib.mp.pixi.setVisible

open class LandscapePanel : Control {
    /**
     * True exactly while retryPoll is registered on the network-changed event; each add and
     * removal flips it, so the listener is never added twice.
     */
    private var retryScheduled = false
    /**
     * updateView keeps the panel hidden while this is true, whatever the task state.
     */
    protected var forceHidden = false
    private val host: LandscapeHost
    private var landscape: Landscape
    /**
     * Retry step run by loader: it re-requests content without ignoring errors, and only if the
     * current task still has an error.
     */
    private val errorCheck = {
        if (landscape.contentTask.error != null) {
            loadLandscape(false)
        }
    }

    /**
     * Retries are scheduled by errorListener and doStageAdded and withdrawn by startListener; a
     * retry click, a successful finish or a landscape switch resets it.
     */
    protected var loader = AutoRepeater(errorCheck)
    private val onRetryClicked: EventListener<Event>;
    private val messageLabel: Button2
    private val progressBar: ProgressBar
    private val retryButton: Button2

    init {
        // This init block runs before the constructor body, so onRetryClicked is set by the time
        // the retry button subscribes to it. A click resets loader and reloads while ignoring
        // errors.
        onRetryClicked = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                loader.reset();
                loadLandscape(true)
            }
        }
    }

    /**
     * The label, bar and button are added in this order, so the vertical layout from
     * createSettings places them in that order.
     */
    constructor(host: LandscapeHost) : super(DisplayGroup(createSettings(checkNotNull(host.stage)))) {
        this.host = host
        landscape = host.getLandscape()

        name = "landscapePanel"

        val stage = checkNotNull(host.stage)
        val uiManager = stage.uiManager
        val dpiScale = uiManager.dpiScale

        val messageLabel = Button2()
        messageLabel.name = "yo-transparent-button"
        messageLabel.setHoverEffect("alpha")
        messageLabel.setPressedEffect("color")
        messageLabel.setInteractive(false)
        messageLabel.setup()
        val theme = checkNotNull(uiManager.theme)
        messageLabel.setFontStyle(theme.buttonStyle)
        messageLabel.setVisible(false)
        val panel = checkNotNull(content)
        panel.addChild(messageLabel)
        this.messageLabel = messageLabel

        val progressBar = ProgressBar()
        progressBar.setFillColor(0xffffff)
        progressBar.setBackgroundColor(0xffffff)
        progressBar.setFillAlpha(0.8f)
        progressBar.setBackgroundAlpha(0.2f)
        progressBar.height = 8 * dpiScale

        panel.addChild(progressBar)
        this.progressBar = progressBar

        val retryButton = Button2()
        retryButton.name = "yo-transparent-button"
        retryButton.setHoverEffect("alpha")
        retryButton.setPressedEffect("color")
        retryButton.setup()
        retryButton.setFontStyle(theme.buttonStyle)
        var text = Strings.localize("Retry")
        retryButton.label.setText(text)
        retryButton.setIconPosition(2)
        if (Platform.isTv()) retryButton.setFocusable(true)
        retryButton.autoDisabledColor = true
        retryButton.actionEvent.addListener(this.onRetryClicked)
        retryButton.setIcon(AssetHub.getInstance().uiAtlas.requireImage("reload"))
        // buttonSize is zero, so the pivot stays at the button's origin.
        val buttonSize = 0 * dpiScale
        retryButton.pivotX = buttonSize
        retryButton.pivotY = buttonSize
        // Minimum size is 44 by 44, scaled by dpiScale.
        retryButton.minWidth = 44 * dpiScale
        retryButton.minHeight = 44 * dpiScale
        retryButton.setVisible(false)
        panel.addChild(retryButton)
        this.retryButton = retryButton
        this.loader.name = "LandscapePanel, stage=" + stage.name
    }

    /**
     * ignoreErrors is passed to setContentRequested. The retry button, retryPoll, doStageAdded and
     * the landscape switch pass true; errorCheck passes false.
     */
    private fun loadLandscape(ignoreErrors: Boolean) {
        val task = landscape.contentTask
        landscape.setContentRequested(true, ignoreErrors)
        // A load started anew is a new task: the panel's listeners move to it.
        val newTask = landscape.contentTask
        // Identity check: when the same task is kept, the listeners are not added again, so no
        // handler runs twice per signal.
        if (newTask !== task) {
            task.onStartSignal.removeListener(startListener)
            task.onProgressSignal.removeListener(progressListener)
            task.onErrorSignal.removeListener(errorListener)
            task.onFinishSignal.removeListener(finishListener)
            newTask.onStartSignal.addListener(startListener)
            newTask.onProgressSignal.addListener(progressListener)
            newTask.onErrorSignal.addListener(errorListener)
            newTask.onFinishSignal.addListener(finishListener)
        }
        updateView()
    }

    /**
     * A load has started, so a pending automatic retry is withdrawn.
     */
    private val startListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (loader.isRunning) {
                loader.undoScheduledRetry()
            }
            updateView()
        }
    }

    private val progressListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val task = landscape.contentTask
            // With no units yet, 0 / 0 is NaN and shows as 0; 3 of 12 units sets 25.
            val r = task.units.toFloat() / task.totalUnits.toFloat()
            val progress = if (r.isNaN()) 0f else r
            progressBar.setProgress(progress * 100)
        }
    }

    private val errorListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Runs first, so a load that fails while offline waits on retryPoll instead of loader.
            updateRetryPolling()
            val task = landscape.contentTask
            if (task.error != null) {
                if (task.errorEvent == null) {
                    // Throws when the task has an error but no errorEvent; updateView checks the
                    // same pair.
                    throw IllegalStateException("contentTask.getErrorEvent() is null, error=" + task.error + ", contentTask.isFinished()=" + task.isFinished)
                }
                // Only when online; while offline the retry waits for retryPoll.
                if (NetworkMonitor.isConnected()) loader.scheduleNextRetry()
            }
            updateView()
        }
    }

    private val finishListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val task = landscape.contentTask;
            threadController.checkThread()
            // A failed load ends too: its error keeps the retry that errorListener scheduled.
            if (task.error != null) return
            // Success: the retry state is reset and any network wait is dropped.
            loader.reset()
            if (retryScheduled) {
                retryScheduled = false
                NetworkMonitor.getNetworkChangedEvent().removeListener(retryPoll)
            }
            // A cancelled load leaves the view as it is.
            if (task.isCancelled) return
            updateView()
        }
    }

    /**
     * Fires on every network change while registered. When online, it unregisters itself and posts
     * the reload to the stage's threadController rather than running it inside this callback.
     */
    private val retryPoll = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            if (NetworkMonitor.isConnected()) {
                if (retryScheduled) {
                    retryScheduled = false
                    NetworkMonitor.getNetworkChangedEvent().removeListener(this)
                }
                checkNotNull(stage).threadController.post {
                    loadLandscape(true)
                }
            }
        }
    }

    private val landscapeChangeListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Handles the host swapping landscapes: the listeners move from the old task to the
            // new one, and the old landscape's content request is withdrawn.
            val event = e as LandscapeChange
            val oldLandscape = event.oldLandscape
            if (oldLandscape != null) {
                val task = oldLandscape.contentTask
                task.onStartSignal.removeListener(startListener)
                task.onProgressSignal.removeListener(progressListener)
                task.onErrorSignal.removeListener(errorListener)
                task.onFinishSignal.removeListener(finishListener)
                if (oldLandscape.isContentRequested()) oldLandscape.setContentRequested(false, true)
            }
            val landscape = checkNotNull(event.newLandscape)
            val task = landscape.contentTask
            task.onStartSignal.addListener(startListener)
            task.onProgressSignal.addListener(progressListener)
            task.onErrorSignal.addListener(errorListener)
            task.onFinishSignal.addListener(finishListener)
            this@LandscapePanel.landscape = landscape
            loader.reset()
            // A new landscape whose task has already failed is reloaded at once, ignoring errors.
            if (task.error != null) {
                loadLandscape(true)
            }
            updateView()
        }
    }

    /**
     * On error, the label shows the localized word, the quoted landscape name if known, then
     * either the localized error message on a new line or " Error". While running, it shows a
     * loading message; otherwise the label and the panel are hidden.
     */
    private fun updateView() {
        val task = landscape.contentTask
        val landscape = host.getLandscape()
        val stage = checkNotNull(host.stage)
        val dpiScale: Float = stage.uiManager.dpiScale
        val textField = checkNotNull(messageLabel.textField)
        // Wrap width is the screen width less 20 scaled units; a 1080 wide screen at dpiScale 2
        // gives 1040.
        textField.maxWidth = Platform.screenWidth - 20 * dpiScale
        val landscapeContext = landscape.info
        val landscapeId = if (landscapeContext != null) landscapeContext.manifest.name else null
        val error = task.error
        val visible: Boolean
        var text: String
        if (error != null) {
            text = Strings.localize("Landscape")
            if (landscapeId != null) {
                text += " \"" + Strings.localize(landscapeId) + "\""
            }
            val eventText = error.errorMessage
            if (eventText != null) {
                // trimIndent drops the common indent, leaving two lines: the title, then the
                // message.
                text = """
                    $text
                    ${Strings.localize(eventText)}
                    """.trimIndent()
            } else {
                text += " " + Strings.localize("Error")
            }
            messageLabel.setText(text)
            visible = true
        } else if (task.isRunning) {
            text = Strings.localize("Loading landscape...")
            messageLabel.setText(text)
            visible = true
        } else {
            visible = false
        }
        messageLabel.setVisible(visible)
        // The bar shows only for a running load without an error.
        val progress = task.isRunning && error == null
        progressBar.setVisible(progress)
        val r = task.units.toFloat() / task.totalUnits.toFloat()
        val progressV = (if (r.isNaN()) 0f else r)
        progressBar.setProgress(progressV * 100)
        val retry = error != null

        // An error with no errorEvent throws when crash reporting is on. Otherwise it is reported
        // with the task state, the construction stack and the recent log, and the view update
        // continues.
        if (error != null && task.errorEvent == null) {
            val details = """
                    error=$error, contentTask.isFinished()=${task.isFinished}, landscape=${this.landscape}, error.constructionStack...
                    ${formatThrowable(error.constructionStack)}
                    log...
                    ${LogBuffer.recentLog}
                    """.trimIndent()
            if (Config.crashReportingEnabled) {
                throw IllegalStateException(
                    "LandscapePanel, contentTask.getErrorEvent() is null, "
                            + details
                )
            }
            Config.reportAssertWithLabel(
                "LandscapePanel, contentTask.getErrorEvent() is null",
                details
            )
        }
        retryButton.setVisible(retry)
        setVisible(if (forceHidden) false else visible)
        // Re-layout after the children's visibility and text have changed.
        invalidate()
        apply()
    }

    /**
     * Keeps retryPoll registered only while the task has an error and the network is down; any
     * other state unregisters it.
     */
    private fun updateRetryPolling() {
        if (landscape.contentTask.error != null) {
            val connected = NetworkMonitor.isConnected()
            if (!connected) {
                if (!retryScheduled) {
                    retryScheduled = true
                    NetworkMonitor.getNetworkChangedEvent().addListener(retryPoll)
                }
                return
            }
        }
        if (retryScheduled) {
            retryScheduled = false
            NetworkMonitor.getNetworkChangedEvent().removeListener(retryPoll)
        }
    }

    /**
     * Releases loader and the network listener before the base class disposes.
     */
    override fun doDispose() {
        loader.dispose()
        if (retryScheduled) {
            retryScheduled = false
            NetworkMonitor.getNetworkChangedEvent().removeListener(retryPoll)
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateRetryPolling()
        val task = landscape.contentTask
        // Subscriptions come before the error handling below, since loadLandscape moves them to
        // any new task it creates.
        task.onStartSignal.addListener(startListener)
        task.onProgressSignal.addListener(progressListener)
        task.onErrorSignal.addListener(errorListener)
        task.onFinishSignal.addListener(finishListener)
        val error = task.error
        if (error != null) {
            // An error on a task that is still running triggers a reload that ignores errors; an
            // error on a task never started is only reported.
            if (task.isRunning) {
                loadLandscape(true)
            } else if (task.isFinished) {
                // A failed load ends (Landscape starts a new one to retry), as the first load may
                // before the panel is added: its error is taken up as errorListener does.
                if (NetworkMonitor.isConnected()) loader.scheduleNextRetry()
            } else {
                CrashReporter.report(
                    IllegalStateException(
                        "contentTask.getError() != null, but task not running, contentTask.getError()=" + error
                    )
                )
            }
        }
        host.landscapeSwitched.addListener(landscapeChangeListener)
        // Hiding first and then calling updateView means the panel appears only if the task state
        // calls for it.
        setVisible(false)
        updateView()
    }

    /**
     * Mirrors doStageAdded: it drops every subscription and withdraws the content request if one
     * is open.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        host.landscapeSwitched.removeListener(landscapeChangeListener)
        if (retryScheduled) {
            retryScheduled = false
            NetworkMonitor.getNetworkChangedEvent().removeListener(retryPoll)
        }
        val task = landscape.contentTask
        task.onStartSignal.removeListener(startListener)
        task.onProgressSignal.removeListener(progressListener)
        task.onErrorSignal.removeListener(errorListener)
        task.onFinishSignal.removeListener(finishListener)
        if (landscape.isContentRequested()) landscape.setContentRequested(false, true)
    }

    companion object {
        /**
         * Lives in the companion because the super constructor call needs it before the instance
         * exists; the end padding is 4 scaled by dpiScale.
         */
        private fun createSettings(stage: PixiStage): VerticalLayout {
            val dpiScale = stage.uiManager.dpiScale
            val layout = VerticalLayout()
            layout.setCrossAlignment(5)
            layout.setPaddingEnd(4 * dpiScale)
            return layout
        }
    }
}
