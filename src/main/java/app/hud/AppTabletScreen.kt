/*
 * Lays out the tablet HUD on top of LandscapeHudView. createControllers builds the header,
 * forecast panel, time bar, time indicator, inspector, action buttons and the other controllers,
 * and adds their views to hud. doLayout then places them from the top of the stage down: top adds
 * up the heights of the header, panel and time bar, and bottom keeps the lowest edge used so far.
 * Two button columns under the inspector trade sides for right-to-left text, so their y cursors
 * trade places too. A listener on the model options, added on the worker thread, enables the HUD
 * controls, and doBeforeChildrenDispose releases the controllers and listeners first.
 */
package app.hud

import app.alarm.AlarmPrompt
import app.graphics.HorizontalLayout
import i18n.Strings
import app.toolbar.ToolbarView
import app.tooltip.DisplayGroup
import app.ui3.TemperatureWidget
import app.radar.RadarButton
import app.window.AppWindow
import inspector.MomentInspector
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.logError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

/**
 * doLayout reads the controllers and containers that createControllers assigns, so it must run
 * after createControllers.
 */
class AppTabletScreen(win: AppWindow): LandscapeHudView(win) {
    /**
     * Supplies an optional banner that doLayout places under the inspector. A null or hidden
     * banner takes no space.
     */
    private val bannerController = BannerController()

    /**
     * This listener can still fire after disposal, because doBeforeChildrenDispose removes it
     * later on the worker thread. The isDisposed check turns those late calls into no-ops.
     */
    private val tutorialListener = EventListener<Event> {
        if (isDisposed) return@EventListener
        updateTutorialState()
        threadController.post { invalidate() }
    }

    /**
     * Controls count as usable once the tutorial is complete, or while tracking or sound is
     * enabled. The flag is read on the calling thread and applied to hud on threadController. The
     * update is skipped if the screen was disposed in between.
     */
    private fun updateTutorialState() {
        val completed = GeneralOptions.isTutorialComplete || Config.trackingEnabled || Config.soundEnabled
        threadController.post {
            if (isDisposed) return@post
            hud.setControlsEnabled(completed)
        }
    }

    override fun doBeforeChildrenDispose() {
        // Controllers and listeners are released only when isInitialized reports true.
        if (isInitialized()) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            // The resize listeners added in createControllers are removed before their sources are
            // disposed, so later resizes no longer invalidate this screen.
            precipitationChanceController.chanceView.onResize.remove(invalidateListener)
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.detach()
            actionsContainer.onResize.remove(invalidateListener)
            reportWeatherButton.dispose()
            radarButton.dispose()
            // The options listener was added on the worker thread, so it is removed there as well.
            getWorkerThread().post {
                YoModel.options.onChange.remove(tutorialListener)
            }
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Example: with density 2, topOffset 0, a 200 px forecast panel and a 60 px time bar, the
     * header is floor(0 + 64 * 2) = 128 px. So top ends at 388 before the HUD content starts.
     */
    override fun doLayout() {
        super.doLayout()
        val stage = checkNotNull(this.stage)
        val isRtl = Strings.isRtl
        val density = stage.getUiManager().getDpiScale()
        val uiVisible = UiOptions.hud.isVisible
        val stageW = width
        val stageH = height
        // A zero-sized screen has nothing to place, so the problem is logged and all of the layout
        // below is skipped.
        if (stageW == 0f || stageH == 0f) {
            logError("AppTabletScreenController.afterPreload(), stage.width=${stageW}, stage.height=${stageH}")
            return
        }

        // topOffset is added to the header height, given to the header, and later subtracted from
        // hudTop for hud.setContentTop.
        val topOffset = window.surfaceWidth.toFloat()
        if (timeBarBackground.parent != null) timeBarBackground.setSize(width, height)
        header.setTopOffset(topOffset)
        // In layout mode 2 the header, forecast panel and time bar are all hidden. top then stays
        // 0 for everything placed after them.
        val headerVisible = layoutMode != 2
        header.isVisible = headerVisible

        var top = 0f
        if (headerVisible) {
            header.x = 0f
            header.y = floor(0f)
            header.setSize(stageW, floor(topOffset + 64.0 * density).toFloat())
            top += header.height
        }

        val forecastPanel = forecastPanelController.getView()
        val forecastVisible = layoutMode != 2
        forecastPanel.isVisible = forecastVisible
        if (forecastVisible) {
            // The panel is invalidated before its new width is set and validated. Its height is
            // therefore recomputed for that width before it advances top.
            forecastPanel.invalidateAll()
            forecastPanel.width = stageW
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = floor(top)
            top += forecastPanel.height
        }

        val timeBarView = timeBarController.getView()
        val timeBarVisible = layoutMode != 2
        timeBarView.isVisible = timeBarVisible
        if (timeBarVisible) {
            timeBarView.width = stageW
            timeBarView.validate()
            timeBarView.x = 0f
            timeBarView.y = floor(top)
            top += timeBarView.height
        }

        // Test mode reserves 90 extra dp. With density 2 and top 388, hudTop becomes 180 + 388 =
        // 568.
        val hudTop = if (Config.testMode) 90 * density + top else top
        hud.setContentTop(hudTop - topOffset)

        // y of the two button columns below the inspector
        var primaryY = (hudTop + offsetY).toInt()
        val secondaryY: Int

        // inspector
        val inspectorView = inspectorFolderController.inspectorView
        // The inspector is inserted into hud only once, at the current index of timeBarContainer,
        // rather than appended after the views added later.
        if (inspectorView.parent == null) {
            val index = hud.children.indexOf(timeBarContainer)
            DisplayUtil.nestChildAt(hud, inspectorView, true, index)
        }

        if (wasResized) {
            inspectorView.resetViews()
        }
        inspectorView.isVisible = true
        // The temperature indicator shows only while the HUD is visible and the inspector option
        // is hidden.
        val temperatureVisible = uiVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.temperatureIndicator.setIndicatorVisible(temperatureVisible)
        inspectorView.width = stageW
        inspectorView.setMargin(offsetX.toInt())
        inspectorView.validate()
        inspectorView.x = 0f
        inspectorView.y = offsetY + top
        var bottom = inspectorView.y + inspectorView.height
        var otherY: Int
        // In left-to-right layout primaryY moves below the inspector and its old value goes to
        // otherY. In right-to-left layout, otherY goes below the inspector and primaryY keeps
        // hudTop + offsetY.
        if (isRtl) {
            otherY = (offsetY + bottom).toInt()
        } else {
            otherY = primaryY
            primaryY = (offsetY + bottom).toInt()
        }
        // With the HUD hidden, the inspector no longer counts toward bottom. The hud height then
        // comes only from the items placed later.
        if (!uiVisible) {
            bottom = 0f
        }

        // time indicator
        val timeIndicator = timeIndicatorController.getView()
        timeIndicator.isVisible = true
        timeIndicator.validate()
        timeIndicator.x = floor(offsetX)
        val timeIndicatorY = floor(offsetY + top)
        timeIndicator.y = timeIndicatorY
        val timeIndicatorBottom = timeIndicatorY + timeIndicator.height
        // The column that did not take the inspector's bottom takes the indicator's. Example:
        // inspector bottom 500, indicator bottom 450, offsetY 8. In left-to-right primaryY is 508
        // and otherY is 458; in right-to-left they are reversed.
        if (isRtl) {
            primaryY = (offsetY + timeIndicatorBottom).toInt()
        } else {
            otherY = (offsetY + timeIndicatorBottom).toInt()
        }
        if (timeIndicatorBottom > bottom) bottom = timeIndicatorBottom
        // secondaryY freezes the second column's start, which the action buttons and the live
        // button use.
        secondaryY = otherY

        // layer indicator
        val layersIndicator = refreshSwitchController.view
        if (layersIndicator.parent == null) hud.addChild(layersIndicator)
        val half = 2f
        val centerX = stageW / half
        val inspectorHeader = inspectorView.view
        // The expression reduces to the midpoint between the time indicator's right edge and the
        // inspector header's x. This midpoint is used while top lies above the inspector header's
        // bottom plus offsetY; otherwise the stage center is used.
        val layersIndicatorX =
            if (top < inspectorHeader.y + inspectorHeader.height + offsetY) {
                val timeIndicatorView = timeIndicatorController.requireView()
                (timeIndicatorView.x + timeIndicatorView.width + offsetX + inspectorHeader.x - offsetX) / half
            } else {
                centerX
            }
        refreshSwitchController.layout(floor(layersIndicatorX).toInt(), floor(top))

        // action buttons
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) actionsContainer.addChild(
            reportWeatherButton
        )
        if (radarButton.isVisible && radarButton.parent == null) actionsContainer.addChild(
            radarButton
        )
        // Actions show only when all of these hold: the container has at least one button, layout
        // mode is 0, window.mode is not 2, and hud is expanded.
        val haveActions =
            !actionsContainer.children
                .isEmpty() && layoutMode == 0 && window.mode != 2 && hud.isExpanded()
        actionsContainer.isVisible = haveActions
        var nextY = secondaryY
        if (haveActions) {
            actionsContainer.validate()
            actionsContainer.x = offsetX
            // The actions go into the primary column in right-to-left layout and into the
            // secondary column otherwise. Only that column's cursor moves down past them.
            actionsContainer.y = if (isRtl) primaryY.toFloat() else nextY.toFloat()
            val actionsBottom = actionsContainer.y + actionsContainer.height + offsetY
            if (isRtl) {
                primaryY = actionsBottom.toInt()
            } else {
                nextY = actionsBottom.toInt()
            }
            if (actionsBottom > bottom) bottom = actionsBottom
        }

        // live controls
        val buttonsX = floor(offsetX)
        val liveControlsButton = liveButtonController.view
        val liveControlsPane = liveButtonController.indicator
        if (liveControlsButton.parent == null) hud.addChild(liveControlsButton)
        liveControlsButton.validate()
        // The visible x is right-aligned in right-to-left layout and at buttonsX otherwise.
        liveButtonController.setVisibleX(
            if (isRtl) (this.width - liveControlsButton.width - offsetX).toInt() else buttonsX.toInt()
        )
        // The hidden x lies past the stage edge on the side the button leaves toward, shifted by
        // (4 - offsetX) * density. In left-to-right layout the indicator pane's width is also
        // subtracted.
        liveButtonController.setHiddenX(
            if (isRtl) (this.width + (4 - offsetX) * density).toInt() else (-liveControlsPane.width - (4 - offsetX) * density).toInt()
        )
        // update runs after both x positions are set, because the controller picks the button's x
        // from them.
        liveButtonController.update()
        liveControlsButton.y = nextY.toFloat() // x is set by liveButtonController
        // sideY continues the live button's column, for the restore button below.
        var sideY = (liveControlsButton.y + (liveControlsButton.height + offsetY)).toInt()
        val primaryTop = primaryY.toFloat()
        // The primary column's cursor counts toward bottom even when nothing is placed at it.
        if (primaryTop > bottom) bottom = primaryTop

        // precip chance
        val precipitationChance = precipitationChanceController.chanceView
        if (precipitationChance.isVisible) {
            if (precipitationChance.parent == null) hud.addChild(precipitationChance)
            precipitationChance.validate()
            // The precipitation view sits on the opposite side from the live button. In
            // right-to-left layout it pushes sideY, so the restore button follows it instead of
            // the live button.
            precipitationChance.x = if (isRtl) offsetX else width - offsetX - precipitationChance.width
            precipitationChance.y = primaryTop
            val precipitationBottom = precipitationChance.y + precipitationChance.height + offsetY
            if (isRtl) {
                sideY = precipitationBottom.toInt()
            }
            if (precipitationBottom > bottom) bottom = precipitationBottom
        }

        // restore button
        val restoreLandscapeViewButton = restoreLandscapeViewButtonController.getView()
        // The restore button is placed at sideY only while the controller reports it shown, and it
        // extends bottom.
        if (restoreLandscapeViewButtonController.isShown()) {
            if (restoreLandscapeViewButton.parent == null) hud.addChild(restoreLandscapeViewButton)
            restoreLandscapeViewButton.validate()
            restoreLandscapeViewButtonController.setVisibleX(
                if (isRtl) (width - restoreLandscapeViewButton.width - offsetX).toInt() else buttonsX.toInt()
            )
            restoreLandscapeViewButtonController.setHiddenX(
                (if (isRtl) width else -restoreLandscapeViewButton.width).toInt()
            )
            val restoreY = sideY.toFloat()
            restoreLandscapeViewButton.y = restoreY
            sideY = (restoreY + restoreLandscapeViewButton.height + offsetY).toInt()
            val restoreBottom = sideY.toFloat()
            if (restoreBottom > bottom) bottom = restoreBottom
        }

        // info flow
        val infoTop = top + offsetY
        baseY = infoTop
        val infoPane = infoFlowController.infoFlowContainer
        if (infoPane.parent == null) hud.addChild(infoPane)
        infoFlowController.layoutControls(infoTop)
        infoFlowController.infoFlowContainer.height

        // contentBottom starts at the inspector's bottom and grows by any visible banner. The nano
        // monitor and the alarm prompt are placed relative to it.
        var contentBottom = inspectorView.y + inspectorView.height
        val banner = bannerController.getBanner()
        if (banner != null && banner.isVisible) {
            banner.x = 0f
            banner.y = contentBottom
            banner.width = width
            contentBottom += banner.height + offsetY
        }
        // hud gets the full stage width but only the height of its lowest placed item.
        hud.setSize(stageW, bottom)

        // footer
        val options = GeneralOptions
        // The footer hides in immersive mode, or while tracking or sound is enabled.
        val footerVisible =
            !options.isImmersiveMode && !Config.trackingEnabled && !Config.soundEnabled
        if (footerVisible && copyrightBar.parent == null) {
            copyrightBar.height = 32 * density
            copyrightBar.setHighlighted(true)
            addChild(copyrightBar)
        }
        copyrightBar.isVisible = footerVisible
        var footerHeight = 0f
        if (footerVisible) {
            copyrightBar.width = stageW
            copyrightBar.validate()
            copyrightBar.x = 0f
            copyrightBar.y = height - copyrightBar.height
            footerHeight = copyrightBar.height + 0f
        }

        // nano monitor
        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        if (isNanoMonitorVisible && nanoMonitor.parent == null) addChild(nanoMonitor)
        nanoMonitor.isVisible = isNanoMonitorVisible
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            // The monitor goes at sideY + offsetY or at half the screen height, whichever is lower
            // on screen. contentBottom follows it, so the alarm prompt goes below it.
            contentBottom = max(sideY + offsetY, height / 2f)
            nanoMonitor.y = contentBottom
        }

        // alarm prompt
        if (alarmPromptController.active) {
            val prompt = alarmPromptController.view
            if (prompt.isVisible) {
                if (prompt.parent == null) {
                    addChild(prompt)
                }
                if (prompt.isVisible) {
                    prompt.validate()
                    val promptX = floor(centerX - prompt.width / half)
                    // The prompt sits a quarter of the way down the free space. Example: height
                    // 1000, footer 64, contentBottom 400, prompt 136: (1000 - 64 - 400 - 136) / 4
                    // + 400 = 500.
                    val freeY = (height - footerHeight - contentBottom - prompt.height) * 1 / 4f + contentBottom
                    val gap = offsetY
                    // When the free space is too small, the prompt is kept at least one gap below
                    // the content.
                    val promptY = if (freeY <= contentBottom + gap) contentBottom + gap else freeY
                    prompt.x = promptX
                    prompt.y = floor(promptY)
                }
            } else {
                // A hidden prompt is taken out of the display tree rather than left in place.
                prompt.parent?.removeChild(prompt)
            }
        }

        // eye candy
        val showEggBadges = options.haveFun.isEnabled
        val eggBadges = eventBox
        // The event box is added and started only on its first show. Afterwards only its
        // visibility toggles.
        if (showEggBadges && eggBadges.parent == null) {
            addChild(eggBadges)
            eventBox.start()
        }
        eggBadges.isVisible = showEggBadges
        if (showEggBadges) {
            eggBadges.validate()
            // It is bottom-aligned just above the footer, or at the screen bottom without one.
            eggBadges.y = 0 + height - footerHeight - eggBadges.height
        }

        // landscape view
        val landscape = landscapeHost
        val context = landscape.context
        // The landscape is drawn under a 219 dp top inset, but its bounds still cover the whole
        // stage, and game takes the landscape's size.
        val insetTop = 219 * density
        context.setLandscapeTop(insetTop)
        context.setLandscapeTop(insetTop.toInt().toFloat())
        landscape.setBounds(0f, 0f, stageW, stageH.toInt().toFloat())
        game?.setBounds(0f, 0f, landscape.width, landscape.height)
    }

    override fun createControllers() {
        val stage = requireStage()
        // The spacing unit is 4 dp floored to whole pixels. For example, density 1.5 gives 6.
        offsetY = floor(4 * stage.getUiManager().getDpiScale())
        offsetX = offsetY
        header = ToolbarView(this)
        // The swipe tutorial moves the HUD's top bar (hud.topBar); the tablet shows none, but has one
        topBar = DefaultConfig()

        forecastPanelController = ForecastPanelController(window)
        timeBarController = MomentInfoController(window)
        timeIndicatorController = MomentViewController(this)

        val momentModel = window.glModel.momentModel
        val timeIndicator = MomentInspector(momentModel)
        timeIndicator.isTablet = true
        timeIndicator.isInteractive = true
        val temperatureIndicator = TemperatureWidget(momentModel)
        inspectorFolderController = InspectorController(this, timeIndicator, temperatureIndicator)
        infoFlowController = InfoFlowControls(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChance(this)
        precipitationChanceController.chanceView.onResize.add(invalidateListener)
        restoreLandscapeViewButtonController = RestoreViewController(this)
        alarmPromptController = AlarmPrompt(this)
        timeBarContainer = DisplayObjectContainer()

        // timeBarContainer is added first, and doLayout later inserts the inspector at its index.
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(forecastPanelController.getView())
        hud.addChild(timeBarController.getView())
        hud.addChild(timeIndicatorController.getView())
        // Auto layout lets the container resize as buttons are added. The onResize listener below
        // then invalidates the screen.
        val layout = HorizontalLayout()
        layout.setItemSpacing(offsetX)
        val container = DisplayGroup(layout)
        actionsContainer = container
        actionsContainer.setAutoLayout(true)
        reportWeatherButton = WeatherReportButton(window)
        radarButton = RadarButton(window)
        hud.addChild(actionsContainer)
        actionsContainer.onResize.add(invalidateListener)
        // Hidden mode 1 keeps the HUD hidden when the HUD option is off.
        val forceHudHidden = if (!UiOptions.hud.isVisible) 1 else 0
        hud.getViewState().setHiddenMode(forceHudHidden)

        // The initial tutorial state is applied before the listener is added. Both are skipped if
        // the screen was disposed before the worker thread ran them.
        getWorkerThread().post {
            if (isDisposed) return@post
            updateTutorialState()
            YoModel.options.onChange.add(tutorialListener)
        }
    }
}
