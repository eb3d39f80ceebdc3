/*
 * Lays out a phone-sized weather HUD over a landscape view by stacking its panels down the screen,
 * recomputed on each layout pass. createControllers builds the panel controllers once and adds
 * their views to the hud; doLayout then places them top to bottom with a running y, and after the
 * inspector folder with two column cursors (hourlyForecastTop and timeBarTop) and a growing
 * contentBottom. The report button, helper view and menu button are created lazily the first time
 * their condition holds and are only hidden afterwards. Option changes arrive on the worker
 * thread, refresh the HUD's enabled state and queue an invalidate so doLayout runs again.
 */
package app.hud

import app.alarm.AlarmPrompt
import app.texture.AssetHub
import app.core2.Callback2
import app.core2.Config
import app.core2.logError
import app.core2.workerThread
import app.graphics.HorizontalLayout
import i18n.Strings
import platform.Platform
import app.radar.RadarButton
import app.toolbar.ToolbarView
import app.tooltip.DisplayGroup
import app.ui3.TemperatureIndicator
import app.weather.detail.PhoneInspector
import rs.lib.mp.gl.ui.Button2
import app.window.AppWindow
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

class AppPhoneScreen(win: AppWindow) : LandscapeHudView(win) {

    /**
     * Created on first need inside doLayout and kept for later passes, so null means the view has
     * never been needed, not that it is hidden.
     */
    private var menuButton: Button2? = null
    private var reportController: CoverShareController? = null
    private var helperView: WeatherStage? = null

    /**
     * Added to YoModel option changes from the worker thread in createControllers; the disposed
     * check stops a late event from touching the HUD, and the invalidate is enqueued on
     * threadController so the relayout runs there rather than in the options callback.
     */
    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (isDisposed) {
                return
            }
            refreshHud()
            threadController.enqueue(object : Callback2 {
                override fun run() {
                    invalidate()
                }
            })
        }
    }


    /**
     * Places every HUD element in one pass, feeding each element's measured height into the next
     * element's top, so the order of the blocks below sets the vertical order on screen.
     */
    override fun doLayout() {
        super.doLayout()
        val isRtl = Strings.isRtl
        val glView = window.glView.stage ?: throw IllegalStateException("Required value was null.")
        val glModel = window.glModel
        val useHudOptions = UiOptions.hud.isVisible

        val sceneProxy = glView.sceneTracker
        val densityScale = sceneProxy.density
        val hudWidth = width
        val hudHeight = height
        // A NaN or zero size means the view has not been measured yet; laying out now would
        // compute every position from zero, so the pass is logged and skipped until a later
        // invalidate.
        if (hudWidth.isNaN() || hudHeight.isNaN() || hudWidth == 0f || hudHeight == 0f) {
            logError("AppPhoneScreen.doLayout(), width=$hudWidth, height=$hudHeight")
            return
        }
        // statusOffset is both the top bar's height and the header's top offset, and a zero value
        // hides the top bar entirely.
        val statusOffset = window.surfaceWidth.toFloat()
        val clipContainer = timeBarBackground
        if (clipContainer.parent != null) {
            clipContainer.setSize(width, height)
        }
        val topBar = topBar
        // The top bar and the header never show together: the bar needs isAscending false and the
        // header needs it true.
        val showTopBar: Boolean = !glView.isAscending && statusOffset != 0f
        DisplayUtil.addOrRemoveChild(hud, topBar, showTopBar)
        var y = 0f
        if (showTopBar) {
            topBar.x = 0f
            topBar.y = 0f
            topBar.setSize(width, statusOffset)
            y += statusOffset
        }
        val header: ToolbarView = this.header
        header.setTopOffset(statusOffset)
        val showHeader: Boolean = glView.isAscending && (layoutMode != 2)
        header.isVisible = showHeader
        if (showHeader) {
            header.x = 0f
            header.y = floor(y)
            // Header height is the status offset plus 56 density units, floored; with statusOffset
            // 48 and density 2 it is floor(48 + 112) = 160.
            header.setSize(hudWidth, floor(statusOffset + 56 * densityScale))
            y += header.height
        }


        // Layout mode 2 hides the forecast panel, the header and the time bar, so in that mode y
        // only holds the top bar's height.
        val showForecast: Boolean = (layoutMode != 2)
        val forecastPanelView = this.forecastPanelController.view
        forecastPanelView.isVisible = showForecast
        if (showForecast) {
            forecastPanelController.panel.setAscending(glView.isAscending)
            forecastPanelView.width = hudWidth
            forecastPanelView.validate()
            forecastPanelView.x = 0f
            forecastPanelView.y = floor(y)
            y += forecastPanelView.height
        }

        // validate is called before reading height so y advances by the freshly measured size, not
        // the previous one.
        val showTimeBar = glView.isAscending && (layoutMode != 2)
        val timeBarView = this.timeBarController.getView()
        timeBarView.isVisible = showTimeBar
        if (showTimeBar) {
            timeBarView.width = hudWidth
            timeBarView.validate()
            timeBarView.x = 0f
            timeBarView.y = floor(y)
            y += timeBarView.height
        }
        // Hidden, the HUD goes up by the rows above the inspector folder, whose temperature stays.
        scrollHud(if (useHudOptions) 0f else statusOffset - y)

        // inspector folder
        var top = if (layoutMode == 2) hudHeight - hudWidth else y
        val topPx = top.toInt()
        // Starts one offsetX gap below the folder's top; it is pushed below the folder if the full
        // view is shown, then below the report button, list and live button in turn.
        var hourlyForecastTop = (offsetX + top).toInt()
        val inspectorFolder = inspectorFolderController.inspectorView
        // Inserted at the index of timeBarContainer, which createControllers adds to hud before
        // the header and panels, so the folder sits ahead of them in the child list instead of
        // being appended last.
        if (inspectorFolder.parent == null) {
            val timeBarIndex = hud.children.indexOf(timeBarContainer);
            DisplayUtil.addOrRemoveChild(hud, inspectorFolder, true, timeBarIndex);
        }

        // Only a size change resets the folder's inner views; an ordinary relayout keeps their
        // current state.
        if (wasResized) {
            inspectorFolder.resetViews()
        }
        inspectorFolder.isVisible = true
        inspectorFolder.isInteractive = (!useHudOptions || glView.isAscending) && (layoutMode != 2)
        val fullView = inspectorFolder.fullView
        fullView.setShowing(layoutMode != 2)
        // The folder keeps its full view's own width; the phone's spans the HUD within the margins.
        fullView.width = hudWidth - 2 * offsetY
        fullView.apply()
        // Hourly temperatures show only in layout mode 0 with the HUD option on and the view
        // ascending.
        val showHours = glView.isAscending && useHudOptions && (layoutMode == 0)
        val hourlyForecast = inspectorFolderController.temperatureIndicator
        hourlyForecast.setHoursVisible(showHours)
        hourlyForecast.validate()
        inspectorFolder.width = hudWidth
        inspectorFolder.setMargin(offsetY.toInt())
        inspectorFolder.validate()
        inspectorFolder.x = 0f
        inspectorFolder.y = (offsetX + top)
        val bottom = inspectorFolder.y + inspectorFolder.height
        // When the full view is open, everything after it starts below the folder's bottom instead
        // of at its top.
        if (inspectorFolder.isFullShown()) {
            hourlyForecastTop = (offsetX + bottom).toInt()
            top = bottom
        }
        // inspector folder: end

        val topBarHeight = if (Config.testMode) topPx + ((if (glView.isAscending) 150 else 120) * densityScale).toInt()
                          else topPx
        // In test mode the top margin is pushed down by a fixed 150 or 120 density units depending
        // on isAscending; otherwise it is the folder's truncated top minus the status offset.
        hud.setTopMargin(topBarHeight - statusOffset)
        var listBottom = bottom.toInt()
        var contentBottom = listBottom.toFloat()
        var timeBarTop: Int
        // Two column cursors follow: in left-to-right layouts hourlyForecastTop feeds the report
        // button, list and live button, and timeBarTop the right-hand stack; in RTL the report
        // button and list use timeBarTop instead, and hourlyForecastTop is raised to at least the
        // folder bottom plus a gap.
        if (isRtl) {
            val maxTop = max(hourlyForecastTop, (bottom + offsetX).toInt())
            timeBarTop = hourlyForecastTop
            hourlyForecastTop = maxTop
        } else {
            timeBarTop = (bottom + offsetX).toInt()
        }

        // Shown in layout mode 2 or whenever the view is not ascending.
        val showReportWeatherButton = !((layoutMode != 2) && glView.isAscending)

        // Interactivity and the tap listener are set only here, from the layout mode at creation;
        // later mode changes do not change whether the existing button responds to taps.
        if (showReportWeatherButton && (reportController == null)) {
            val c = CoverShareController(this.window).apply {
                setHorizontalPadding(20f * densityScale)
                height = 32f * densityScale
                isInteractive = (layoutMode == 0)
                if(isInteractive) {
                    this.onTap.add(sceneListener)
                }

                hud.addChild(this)
            }
            reportController = c
        }
        val reportTop = if (isRtl) timeBarTop.toFloat() else hourlyForecastTop.toFloat()
        val shareWeatherController = reportController
        if (shareWeatherController != null) {
            shareWeatherController.isVisible = showReportWeatherButton
            if (showReportWeatherButton) {

                val reportWeatherController = reportController ?: throw IllegalStateException("Required value was null.")
                val colorVariant = reportWeatherController.colorTheme

                val rsContext = sceneProxy.theme
                    ?: throw IllegalStateException("Required value was null.")
                colorVariant.style = rsContext.buttonStyle
                shareWeatherController.validate()
                shareWeatherController.x = floor(offsetY)
                shareWeatherController.y = reportTop
                reportWeatherController.alignTop(reportTop)
                // Whichever cursor the button used moves to its bottom plus one offsetX gap, e.g.
                // top 300, height 64 and gap 8 give 372.
                val reportBottom = reportTop + (shareWeatherController.height + offsetX)
                if (isRtl) {
                    timeBarTop = reportBottom.toInt()
                } else {
                    hourlyForecastTop = reportBottom.toInt()
                }
                shareWeatherController.apply()
            }
        }


        val hourlySeriesListVIew = timeIndicatorController.getView()
        hourlySeriesListVIew.isVisible = true
        hourlySeriesListVIew.validate()
        var listX: Float = offsetY
        val listY: Float
        // With the folder collapsed the list continues its column and may extend contentBottom;
        // with it open the list is placed at offsetX + y, the bottom of the rows above the folder.
        if (!inspectorFolder.isFullShown()) {
            listY = if (isRtl) timeBarTop.toFloat() else hourlyForecastTop.toFloat()
            listBottom = (hourlySeriesListVIew.height + listY).toInt()
            if (listBottom.toFloat() > contentBottom) {
                contentBottom = listBottom.toFloat()
            }
        } else {
            listY = offsetX + y
        }
        // With the HUD option on and the folder open, the list is moved left of x = 0 by its width
        // plus 30 density units, so it stays attached but off screen and the column cursors are
        // not advanced.
        if (useHudOptions && inspectorFolder.isFullShown()) {
            listX = -hourlySeriesListVIew.width - (30 * densityScale)
        } else if (isRtl) {
            timeBarTop = max(timeBarTop, (listBottom + offsetX).toInt())
        } else {
            hourlyForecastTop = (listBottom + offsetX).toInt()
        }
        // Truncated to whole pixels before being stored as floats.
        hourlySeriesListVIew.x = listX.toInt().toFloat()
        hourlySeriesListVIew.y = listY.toInt().toFloat()

        val refreshControl = refreshSwitchController.view
        if (refreshControl.parent == null) {
            hud.addChild(refreshControl)
        }
        val hudWidthHalf = hudWidth / 2f
        // Laid out centred on half the HUD width at top, which is the folder's bottom if its full
        // view is shown and otherwise its top.
        refreshSwitchController.layout(hudWidthHalf.toInt(), top)

        // Only shown in layout mode 2 while the moment is not live; it goes below everything
        // counted in contentBottom so far.
        val showHelperView = layoutMode == 2 && !glModel.momentModel.moment.isLive
        if (showHelperView && helperView == null) {
            val helperController = WeatherStage()
            hud.addChild(helperController)
            helperView = helperController
        }
        val helperController = helperView
        if (helperController != null) {
            helperController.isVisible = showHelperView
            if (showHelperView) {
                val helperTop = floor(contentBottom + offsetX)
                helperController.validate()
                helperController.x = floor(offsetY)
                helperController.y = helperTop
                contentBottom = helperTop + helperController.height
                helperController.apply()
            }
        }

        val leftX = offsetY
        val liveButton = liveButtonController.view
        val liveIndicatorController = liveButtonController.indicator
        if (liveButton.parent == null) {
            hud.addChild(liveButton)
        }
        liveButton.validate()
        // In RTL the live button is right-aligned inside the margin; the hidden position puts it 3
        // density units past the right edge in RTL or past the left edge otherwise, for the
        // controller's update to move between.
        val liveIndicatorViewX = if (isRtl) (width - liveIndicatorController.width - offsetY).toInt() else leftX.toInt()
        liveButtonController.visibleX = liveIndicatorViewX
        liveButtonController.hiddenX = (if (isRtl) width + 3 * densityScale else -liveIndicatorController.width - 3 * densityScale).toInt()
        liveButtonController.update()
        // liveTop is the left column cursor after the report button and list, and also becomes
        // baseY when the view is not ascending.
        val liveTop = hourlyForecastTop.toFloat()
        liveButton.y = liveTop.toInt().toFloat()
        val liveBottom = (liveButton.height + liveTop + offsetX).toInt().toFloat()
        if (liveBottom > contentBottom) {
            contentBottom = liveBottom
        }

        val reportWeatherButton = this.reportWeatherButton
        // Buttons join the actions row only once, the first time they are visible; after that they
        // stay children and their own visibility decides whether they show.
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
            actionsContainer.addChild(reportWeatherButton)
        }

        val radarButton = this.radarButton
        if (radarButton.isVisible && radarButton.parent == null) {
            actionsContainer.addChild(radarButton)
        }

        // The menu button exists only once the view has been non-ascending; after that it is
        // toggled, never removed.
        val showMenuButton = !glView.isAscending
        var menuButton = this.menuButton
        if (showMenuButton && (menuButton == null)) {
            menuButton = Button2()
            val atlas: TextureAtlas = AssetHub.instance.uiAtlas
            menuButton.actionEvent.add(menuClickListener)
            actionsContainer.addChild(menuButton)
            menuButton.isFlat = true
            val icon = TextureSprite(atlas.getTexture("ic_more_vert_white_24dp"))
            menuButton.setIcon(icon)
            val padding = 4 * densityScale
            menuButton.setPaddingLeft(padding)
            menuButton.setPaddingRight(padding)
            this.menuButton = menuButton
        }
        if (menuButton != null) {
            menuButton.isVisible = showMenuButton
        }

        val actionsContainer = this.actionsContainer
        // The row needs at least one child, layout mode 0, window mode other than 2 and an open
        // hud; when shown it advances timeBarTop and may extend contentBottom.
        val showActionsContainer = (actionsContainer.children.isNotEmpty())
                && (layoutMode == 0)
                && (window.mode != 2)
                && hud.isOpen()
        actionsContainer.isVisible = showActionsContainer
        if (showActionsContainer) {
            actionsContainer.validate()
            actionsContainer.x = if (isRtl) (offsetY) else (width - actionsContainer.width - offsetY)
            val actionsTop = timeBarTop.toFloat()
            actionsContainer.y = actionsTop
            timeBarTop = (actionsTop + actionsContainer.height + offsetX).toInt()
            if (timeBarTop.toFloat() > contentBottom) {
                contentBottom = timeBarTop.toFloat()
            }
        }

        // The debug panel, the chance widget and the restore button stack on timeBarTop in this
        // order, each starting where the previous one ended plus a gap.
        val debugControl = this.debugPanelController.view
        if (debugControl != null && debugControl.isVisible) {
            debugControl.x = 0f
            debugControl.y = (timeBarTop).toFloat()
            debugControl.width = width
            timeBarTop += (debugControl.height + offsetX).toInt()
            if (timeBarTop.toFloat() > contentBottom) {
                contentBottom = timeBarTop.toFloat()
            }
        }

        val chanceWidget = this.precipitationChanceController.chanceView
        if(chanceWidget.isVisible) {
            if(chanceWidget.parent == null) {
                hud.addChild(chanceWidget)
            }
            chanceWidget.validate()
            // Placed opposite the text direction: left margin in RTL, right edge otherwise.
            chanceWidget.x = (if(isRtl) leftX.toInt() else (this.width - chanceWidget.width - offsetY).toInt()).toFloat()
            val chanceTop = timeBarTop.toFloat()
            chanceWidget.y = chanceTop
            timeBarTop = (chanceTop + chanceWidget.height + offsetX).toInt()
            if(timeBarTop.toFloat() > contentBottom) {
                contentBottom = timeBarTop.toFloat()
            }
        }

        // Last in its column, so its bottom only extends contentBottom and timeBarTop is left
        // unchanged.
        val buttonView = this.restoreLandscapeViewButtonController.getView()
        if (this.restoreLandscapeViewButtonController.isShown()) {
            if (buttonView.parent == null) {
                hud.addChild(buttonView)
            }
            buttonView.validate()
            this.restoreLandscapeViewButtonController.setVisibleX((if (!isRtl) (this.width - buttonView.width - offsetY) else leftX).toInt())
            this.restoreLandscapeViewButtonController.setHiddenX((if (isRtl) (-buttonView.width) else this.width).toInt())
            val buttonTop = timeBarTop.toFloat()
            buttonView.y = buttonTop
            val offsetB = (buttonTop + buttonView.height + offsetX).toInt().toFloat()
            if (offsetB > contentBottom) {
                contentBottom = offsetB
            }
        }

        // Info flow controls start at the live button's top when the view is not ascending, and
        // below all stacked content when it is.
        if (!glView.isAscending) {
            baseY = liveTop
        }
        if (glView.isAscending) {
            baseY = contentBottom
        }
        val baseY = this.baseY

        val infoFlowView = infoFlowController.infoFlowContainer
        if (infoFlowView.parent == null) {
            hud.addChild(infoFlowView)
        }
        infoFlowController.layoutControls(baseY)
        var infoBottom = baseY + infoFlowController.infoFlowContainer.height

        // The hud's height is contentBottom, the lowest bottom recorded by the columns, helper
        // view and buttons, not the screen height.
        hud.setSize(width, contentBottom)
        val showImmersiveLevel = glView.isAscending && !GeneralOptions.isImmersiveMode
                && !Config.trackingEnabled && !Config.soundEnabled
        val copyrightBar = copyrightBar
        if (copyrightBar.parent == null) {
            copyrightBar.height = 22 * densityScale
            addChild(copyrightBar)
        }
        copyrightBar.isVisible = showImmersiveLevel && (layoutMode == 0)
        var bottomHeight = 0f
        if (copyrightBar.isVisible) {
            with(copyrightBar) {
                width = hudWidth
                validate()
                x = 0f
                this.y = floor(hudHeight - height)
                bottomHeight = height + 0f
            }
        }

        val showNanoMonitor = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (showNanoMonitor && (nanoMonitor.parent == null)) {
            addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = showNanoMonitor
        if (showNanoMonitor) {
            nanoMonitor.validate()
            // The monitor starts at half the screen height or one gap below the live button,
            // whichever is lower, and this also moves the alarm popup's lower bound.
            infoBottom = max((liveTop + offsetX), (hudHeight / 2f))
            nanoMonitor.y = infoBottom
        }

        // The popup goes a quarter of the way into the free space between infoBottom and the
        // bottom bar; e.g. height 2000, bottom bar 44, infoBottom 1000, popup 400 gives (2000 - 44
        // - 1000 - 400) / 4 + 1000 = 1139, and any result at or above infoBottom + offsetX is
        // clamped to that value.
        if (alarmPromptController.active) {
            val switcherPopupContainer = this.alarmPromptController.view
            if (switcherPopupContainer.isVisible) {
                if (switcherPopupContainer.parent == null) {
                    this.addChild(switcherPopupContainer)
                }
                if (switcherPopupContainer.isVisible) {
                    switcherPopupContainer.validate()
                    val popupX = (hudWidthHalf - switcherPopupContainer.width / 2).toInt().toFloat()
                    val pad = (hudHeight - bottomHeight - infoBottom - switcherPopupContainer.height) * 1 / 4f + infoBottom
                    val popupY = if (pad <= infoBottom + offsetX) infoBottom + offsetX else pad
                    switcherPopupContainer.x = popupX
                    switcherPopupContainer.y = popupY.toInt().toFloat()
                }
            } else {
                // A hidden popup is detached rather than just hidden, so the next visible pass
                // adds it again.
                val parent = switcherPopupContainer.parent
                if (parent != null) {
                    parent.removeChild(switcherPopupContainer)
                }
            }
        }

        val landscapeInset = 0f
        val bottom2 = landscapeInset + hudHeight - bottomHeight
        // The box is off in restricted mode while not ascending, and always off unless the haveFun
        // option is enabled.
        val boxEnabled = !(Platform.isRestrictedMode() && !glView.isAscending) && GeneralOptions.haveFun.isEnabled
        val eventBox = eventBox
        if (boxEnabled && (eventBox.parent == null)) {
            this.addChild(eventBox)
            // start runs only when the box is first attached, not on every layout pass.
            eventBox.start()
        }

        eventBox.isVisible = boxEnabled
        if (boxEnabled) {
            eventBox.validate()
            eventBox.y = bottom2 - eventBox.height
        }

        // Dx
        val dx = if (glView.isAscending) 260 * densityScale else 0f
        // Reserves 260 density units at the landscape top when ascending and a fixed 273 at its
        // bottom, truncated to whole pixels.
        landscapeContext.setLandscapeTop(dx)
        landscapeContext.setBottomPadding((273 * densityScale).toInt().toFloat())
        layoutMode

        val landscapeView = this.landscapeHost
        val landscapeWidth = width - 0
        var landscapeHeight = hudHeight.toInt() - 2f * landscapeInset
        if (layoutMode == 0) {
            landscapeHeight -= bottomHeight
        }
        landscapeView.setBounds(0f + landscapeInset, landscapeInset + 0f, landscapeWidth, landscapeHeight)
        landscapeView.apply()

        // Pending thread work is flushed after the landscape bounds are applied and before the
        // game gets the same width and height.
        threadController.scheduler.flush()
        this.game?.setBounds(0f, 0f, landscapeWidth, landscapeHeight)

        // The arrow band is an 82 density unit strip along the landscape's bottom edge, shown only
        // with logging on and the event box enabled.
        if (Config.logEnabled) {
            val arrowView = this.arrowView
            DisplayUtil.addOrRemoveChild(this, arrowView, boxEnabled)
            if (boxEnabled) {
                val h = densityScale * 82f
                ColorMatrixUtil.setOffsetFromInt(arrowView.requestColorTransform(), 0, 1f)
                arrowView.applyColorTransform()
                arrowView.setBufferSize(hudWidth.toInt(), h.toInt())
                arrowView.x = 0f
                arrowView.y = landscapeView.y + landscapeView.height - h
            }
        }
    }

    /**
     * Runs only if the controllers were created; each controller is disposed and the resize
     * listeners added in createControllers are removed before the children are disposed.
     */
    override fun doBeforeChildrenDispose() {
        if (isInitialized()) {
            this.header.dispose()
            forecastPanelController.dispose()
            this.timeBarController.dispose()
            this.timeIndicatorController.dispose()
            this.inspectorFolderController.dispose()
            this.infoFlowController.dispose()
            liveButtonController.dispose()
            this.precipitationChanceController.chanceView.onResize.remove(invalidateListener)
            this.precipitationChanceController.dispose()
            this.restoreLandscapeViewButtonController.detach()
            this.actionsContainer.onResize.remove(invalidateListener)
            this.reportWeatherButton.dispose()
            this.radarButton.dispose()

            // The tap listener is attached only if the button was interactive when created, so it
            // is checked before removal.
            reportController?.apply {
                if (this.onTap.hasListener(sceneListener)) {
                    this.onTap.remove(sceneListener)
                }
                this@apply.dispose()
            }

            // Removed on the worker thread, the same thread that added it in createControllers.
            workerThread.post {
                YoModel.options.onChange.remove(optionsListener)
            }

            menuButton?.apply {
                actionEvent.remove(menuClickListener)
                menuButton = null
            }
        }

        super.doBeforeChildrenDispose()
    }

    /**
     * Creates every controller and adds views to the hud in a fixed order; doLayout later reads
     * these fields, so this has to run first.
     */
    override fun createControllers() {
        val app = window.glView.stage ?: throw IllegalStateException("Required value was null.")
        // Both gaps equal four density units rounded down, e.g. density 2.75 gives floor(11) = 11.
        offsetX = floor(4 * app.sceneTracker.density)
        offsetY = offsetX
        header = ToolbarView(this)
        topBar = DefaultConfig()
        forecastPanelController = Layer(window)
        timeBarController = ViewItem(window)
        timeIndicatorController = MomentViewController(this)
        val model: MomentModel = window.glModel.momentModel
        inspectorFolderController = InspectorController(this, PhoneInspector(model), TemperatureIndicator(model))
        infoFlowController = InfoFlowControls(this)
        liveButtonController = Group(this)
        precipitationChanceController = PrecipitationChance(this)
        precipitationChanceController.chanceView.onResize.add(invalidateListener)
        restoreLandscapeViewButtonController = RestoreViewController(this)
        alarmPromptController = AlarmPrompt(this)
        timeBarContainer = DisplayObjectContainer()
        // timeBarContainer goes in first so doLayout can insert the inspector folder at its index,
        // ahead of the other panels.
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(forecastPanelController.view)
        hud.addChild(timeBarController.getView())
        hud.addChild(timeIndicatorController.getView())

        actionsContainer = DisplayGroup(HorizontalLayout().apply {
            setItemSpacing(this@AppPhoneScreen.offsetY)
        })
        actionsContainer.setAutoLayout(true)
        reportWeatherButton = WeatherReportButton(window)
        radarButton = RadarButton(window)
        hud.addChild(actionsContainer)
        // A resize of the actions row, e.g. when a button joins it, invalidates the screen so the
        // next layout measures the row again.
        actionsContainer.onResize.add(invalidateListener)

        // Panel state 1 when the HUD option is off, 0 when it is on.
        val showLandScape = if (!UiOptions.hud.isVisible) 1 else 0
        hud.panel.setState(showLandScape)

        // Subscribing on the worker thread pairs with the removal in doBeforeChildrenDispose; the
        // disposed check stops a post queued before disposal from adding the listener.
        workerThread.post {
            if(isDisposed) {
                return@post
            }
            refreshHud()
            YoModel.options.onChange.add(optionsListener)
        }
    }

    private val menuClickListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Menu clicks are forwarded to the event bus on the worker thread.
            workerThread.post { window.eventBus.openMenu.invoke() }
        }
    }

    /**
     * Must be called on the worker thread: the options are read there, and only the resulting flag
     * is handed to threadController to enable or disable the HUD controls.
     */
    private fun refreshHud() {
        workerThread.checkThread()
        val showHud = GeneralOptions.isTutorialComplete || Config.logEnabled
                || Config.trackingEnabled || Config.soundEnabled

        threadController.post {
            if (isDisposed) return@post

            hud.setControlsEnabled(showHud)
        }
    }
}
