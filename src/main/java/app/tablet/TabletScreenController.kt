package app.tablet

import app.core2.Callback2
import app.core2.Config
import app.graphics.HorizontalLayout
import app.hud.ForecastPanelController
import app.hud.HudPanel
import app.hud.InfoFlowControls
import app.hud.InspectorController
import app.hud.LandscapeHudView
import app.hud.LiveButtonController
import app.hud.MomentInfoController
import app.hud.MomentViewController
import app.hud.PrecipitationChance
import app.hud.WeatherReportButton
import app.landscape.DebugMenuDialog
import app.preload.MainWindowBase
import app.social.SocialFooter
import app.texture.AssetHub
import app.tooltip.DisplayGroup
import app.ui3.TemperatureIndicator
import core.AppHolder
import log.Logger
import app.device.DeviceQuirks
import inspector.MomentInspector
import i18n.Strings
import rs.lib.mp.event.Event
import screen.AppScreen
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.gl.ui.Button2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.tv.TvFragment
import layout.LayoutContainer
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import kotlin.math.floor
import kotlin.math.max

class TabletScreenController(app:MainWindowBase): LandscapeHudView(app), AppScreen {
    private val gestures = AppScreen.Gestures()
    /** The TV scene's panels: the HUD's view state, over the landscape as well. */
    private val landscapePanel = object : AppScreen.LandscapeView {
        override fun getPanel(): HudPanel = hud.getViewState()
    }
    override fun getHudPanel(): HudPanel = hud.getViewState()
    override fun getLandscapeView(): AppScreen.LandscapeView = landscapePanel
    override fun getGestures(): AppScreen.Gestures = gestures
    /**
     * Set once in createControllers to the larger of the 8 dp button margin and 2.5% of the screen
     * size, truncated to whole pixels.
     */
    private var sideMargin = 0
    private var verticalMargin = 0
    private val padding = Point3(0f, 0f)
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * Endpoints for the TV buttons' slide: doLayout writes them and updateAlpha interpolates
     * between them.
     */
    private var shownTvButtonsX = 0f
    private var hiddenTvButtonsX = 0f
    /**
     * The debug dialog is built only when the menu button is first pressed.
     */
    private val modelLazy = lazy { DebugMenuDialog(app) }
    private val model: DebugMenuDialog
        get() = modelLazy.value
    private var reportController: WeatherReportButton? = null
    /**
     * Fires on any options change and defers invalidate() through threadController instead of
     * calling it from inside the listener.
     */
    private val invalidateListener2: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            threadController.schedule(object : Callback2 {
                override fun run() {
                    invalidate()
                }
            })
        }
    }
    private val reinitListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            AppHolder.instance.mainThread.post { app.refreshLandscape(true) }
        }
    }
    private val settingsListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            AppHolder.instance.mainThread.post { (app.fragment as TvFragment).tvController.openSettings() }
        }
    }
    private val menuListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            AppHolder.instance.mainThread.post { model.show() }
        }
    }
    /**
     * The location id is checked before posting, so a null id throws on the thread that delivered
     * the button event. Resolving the landscape id and opening the organizer both happen on the
     * main thread.
     */
    private val rightLandscapeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val id = checkNotNull(app.model.location.id)
            AppHolder.instance.mainThread.post {
                val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(id)
                (app.fragment as TvFragment).openTvOrganizer(landscapeId)
            }
        }
    }

    /**
     * Linear interpolation from hidden to shown: with hidden -120, shown 20 and f 0.5, x = -120 +
     * 140 * 0.5 = -50.
     */
    override fun updateAlpha(f: Float) {
        super.updateAlpha(f)
        tvButtons.x = hiddenTvButtonsX + (shownTvButtonsX - hiddenTvButtonsX) * f
    }

    /**
     * The resize and option listeners are removed before the controllers are disposed, so a late
     * event cannot invalidate a screen being torn down. The options listener is removed on the
     * event loop, the same way createControllers adds it.
     */
    override fun doBeforeChildrenDispose() {
        val reportController = reportController
        if (reportController != null) {
            reportController.onResize.remove(invalidateListener)
            reportController.dispose()
            this.reportController = null
        }
        infoFlowController.dispose()
        timeBarController.dispose()
        copyrightBar.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        precipitationChanceController.chanceView.onResize.remove(invalidateListener)
        precipitationChanceController.dispose()
        AppHolder.instance.mainThread.runOnEventLoop {
            YoModel.options.onChange.remove(invalidateListener2)
        }
        super.doBeforeChildrenDispose()
    }

    override fun doLayout() {
        super.doLayout()
        val stage = checkNotNull(stage)
        val rtl = Strings.isRtl
        val scale = stage.uiManager.dpiScale
        val allVisible = UiOptions.hud.isVisible
        val w = width
        val h = height
        // A zero-sized screen is only logged, and the previous positions stay as they were.
        if (w == 0f || h == 0f) {
            Logger.warn("AppTabletScreenController.afterPreload(), stage.width=$w, stage.height=$h")
            return
        }
        val top = verticalMargin.toFloat()
        val wp = forecastPanelController.getView()
        wp.isVisible = true
        wp.setNarrow(false)
        // The panel height is 80 dp floored: at scale 1.5 it is 120 px.
        val wpHeight = floor(80 * scale.toDouble()).toInt()
        wp.height = wpHeight.toFloat()
        wp.width = (w - 2 * sideMargin).toFloat()
        // The title width is (114 + 10) dp: at scale 1.5 that is 186 px.
        wp.setTitleWidth((floor((114 * scale + 10 * scale).toDouble())).toFloat())
        wp.validate()
        wp.x = sideMargin.toFloat()
        wp.y = floor(top.toDouble()).toFloat()
        // fly tracks the bottom edge of the top stack, and each element below starts there.
        var fly = top + wp.height
        val timeBar = timeBarController.temperatureBar
        timeBar.setVisible(true)
        val timeBarInset = 20 * scale
        timeBarController.temperatureBar.getTrack().setX(sideMargin + timeBarInset)
        timeBar.width = (w - 2 * sideMargin).toFloat()
        timeBar.validate()
        timeBar.x = sideMargin.toFloat()
        timeBar.y = floor(fly.toDouble()).toFloat()
        fly += timeBar.height
        hud.setContentTop(fly)
        // When the HUD is hidden it scrolls up past the top stack plus half a dp. With fly 200 and
        // scale 2, floor(-200 - 1) gives -201, and test mode subtracts a further 800.
        scrollHud(if (allVisible) 0f else floor(-fly - 0.5f * scale.toDouble()).toFloat() - if (Config.testMode) 400f * scale else 0f)
        val inspector = inspectorFolderController.inspectorView
        // The inspector is inserted at timeBarContainer's index only once, because the parent
        // check skips later passes.
        if (inspector.parent == null) {
            val index = hud.children.indexOf(timeBarContainer)
            DisplayUtil.nestChildAt(hud, inspector, true, index)
        }
        inspector.setVisible(true)
        // The temperature indicator shows only while the HUD is visible and the inspector option
        // is off.
        val tempOn = allVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.temperatureIndicator.setIndicatorVisible(tempOn)
        inspector.width = w
        inspector.setMargin(sideMargin)
        inspector.validate()
        inspector.x = 0f
        inspector.y = offsetY + fly
        val leftMargin = sideMargin.toFloat()
        var y = floor(fly.toDouble() + offsetY).toFloat()
        // The report button is created on the first layout and reused afterwards. It is
        // interactive unless layoutMode is 2, and its resizes trigger invalidation.
        if (reportController == null) {
            val reporter = WeatherReportButton(window)
            reporter.setHeight(53 * scale)
            reporter.setInteractive(layoutMode != 2)
            reporter.minWidth = 225 * scale
            reporter.onResize.add(invalidateListener)
            hud.addChild(reporter)
            reportController = reporter
        }
        val reporter = checkNotNull(reportController)
        reporter.setVisible(true)
        reporter.validate()
        reporter.x = floor(leftMargin.toDouble()).toFloat()
        reporter.setY(y)
        y += reporter.height + offsetY
        val bar: SocialFooter? = copyrightBar
        if (bar != null) {
            bar.setVisible(true)
        }
        bar!!.validate()
        bar.x = floor(leftMargin.toDouble()).toFloat()
        bar.y = floor(y.toDouble()).toFloat()
        y += bar.height
        // The hidden x is minus the group's width, which puts the buttons just past the left edge.
        // A hidden HUD starts there and updateAlpha brings them in to sideMargin.
        shownTvButtonsX = sideMargin.toFloat()
        (tvButtons as DisplayGroup).validate()
        var tvButtonsX = -DisplayUtil.getWidthOf(tvButtons)
        hiddenTvButtonsX = tvButtonsX
        if (allVisible) {
            tvButtonsX = shownTvButtonsX
        }
        val tvButtonsY = floor(offsetY + y.toDouble()).toFloat()
        tvButtons.x = floor(tvButtonsX.toDouble()).toFloat()
        tvButtons.y = floor(tvButtonsY.toDouble()).toFloat()
        // contentHeight begins at the TV buttons' bottom and is raised by the live buttons and the
        // precipitation box if either ends lower.
        var contentHeight = tvButtonsY + DisplayUtil.getHeightOf(tvButtons)
        val buttonsY = (contentHeight + offsetY).toInt()
        val buttonsX = leftMargin
        val tabletY = floor(y.toDouble() + offsetY).toFloat()
        val nanoButtonsGroup = liveButtonController.indicator
        val landscapeButtonsGroup = liveButtonController.view
        if (landscapeButtonsGroup.parent == null) hud.addChild(landscapeButtonsGroup)
        landscapeButtonsGroup.validate()
        // In RTL the live buttons sit at the right edge and hide off the right (width + 4 dp).
        // Otherwise they sit at the left margin and hide left by the indicator's width plus 4 dp.
        liveButtonController.setVisibleX(if (rtl) (width - landscapeButtonsGroup.width - offsetX).toInt() else buttonsX.toInt())
        liveButtonController.setHiddenX((if (rtl) width + 4 * scale else -nanoButtonsGroup.width - 4 * scale).toInt())
        liveButtonController.update()
        landscapeButtonsGroup.y = buttonsY.toFloat()
        // For example, buttonsY 300, group height 50 and offsetY 8 give bottomY 358.
        var bottomY = buttonsY + floor((landscapeButtonsGroup.height + offsetY).toDouble()).toFloat().toInt()
        val liveButtonsY = bottomY.toFloat()
        val liveBottom = liveButtonsY
        if (liveBottom > contentHeight) {
            contentHeight = liveBottom
        }
        val weatherBox = precipitationChanceController.chanceView
        // The precipitation box is laid out only when visible. It starts at the live buttons'
        // bottom and, if it is lower, moves bottomY and contentHeight down.
        if (weatherBox.isVisible) {
            if (weatherBox.parent == null) hud.addChild(weatherBox)
            weatherBox.validate()
            weatherBox.x = floor(if (rtl) (width - weatherBox.width - offsetX).toDouble() else buttonsX.toDouble()).toFloat()
            weatherBox.y = liveButtonsY
            bottomY = (liveButtonsY + weatherBox.height + offsetY).toInt()
            val boxBottom = bottomY.toFloat()
            if (boxBottom > contentHeight) {
                contentHeight = boxBottom
            }
        }
        // panelY, shared by the info flow and the game view, sits timeBarInset below the time bar.
        val panelY = fly + timeBarInset
        val forecastView: LayoutContainer? = infoFlowController.infoFlowContainer
        if (forecastView != null) {
            if (forecastView.parent == null) hud.addChild(forecastView)
            infoFlowController.layoutControls(panelY)
        }
        val game = game
        if (game != null && game.isVisible) {
            game.x = (0f)
            game.y = (panelY)
            game.height
        }
        // The hud takes the full width and the lowest bottom found above as its height.
        hud.setSize(w, contentHeight)
        val nanoMonitorEnabled = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        // The nano monitor is attached only when the debug option is on. Its y is at least half
        // the screen height.
        if (nanoMonitorEnabled && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(nanoMonitorEnabled)
        if (nanoMonitorEnabled) {
            nanoMonitor.validate()
            nanoMonitor.y = max(bottomY + offsetY, h / 2)
        }
        val eventBox = eventBox
        // The event box is added and started once, on the first layout pass.
        if (eventBox.parent == null) {
            addChild(eventBox)
            eventBox.start()
        }
        eventBox.setVisible(true)
        eventBox.validate()
        eventBox.x = sideMargin.toFloat()
        // The event box is anchored to the bottom, lifted by padding.y (2.5% of screen height).
        eventBox.y = 0 + height - 0f - eventBox.height - padding.y
        val landscapeHost = landscapeHost
        val context = landscapeHost.context
        // The landscape is placed 100 dp from the top and gets the full width, with its height one
        // pixel short of the screen, truncated.
        context.landscapeTop = 100 * scale
        landscapeHost.setBounds(0f, 0f, w, (height - 1).toInt().toFloat())
    }

    override fun createControllers() {
        val stage = requireStage()
        hud.isSizeLocked = true
        val scale = stage.uiManager.dpiScale
        // Padding is 2.5% of the screen: a 1920-wide screen gives 48 px.
        padding.x = DeviceQuirks.getScreenWidth() * 0.025f
        padding.y = DeviceQuirks.getScreenHeight() * 0.025f
        val buttonMargin = 8 * scale
        offsetX = buttonMargin
        offsetY = buttonMargin
        // At scale 2 the button margin is 16, so a 48 px padding wins and sideMargin is 48.
        sideMargin = buttonMargin.coerceAtLeast(padding.x).toInt()
        verticalMargin = offsetY.coerceAtLeast(padding.y).toInt()
        timeBarController = MomentInfoController(window)
        timeIndicatorController = MomentViewController(this)
        val momentModel: MomentModel = window.glModel.momentModel
        val inspector = MomentInspector(momentModel)
        inspector.isExpandable = true
        inspector.setInteractive(true)
        val momentSettings = TemperatureIndicator(momentModel)
        inspectorFolderController = InspectorController(this, inspector, momentSettings)
        infoFlowController = InfoFlowControls(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChance(this)
        precipitationChanceController.chanceView.onResize.add(invalidateListener)
        // doLayout looks up this container's index in hud to insert the inspector view.
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(timeBarController.getView())
        forecastPanelController = ForecastPanelController(window)
        hud.addChild(forecastPanelController.getView())
        // The weather feedback panel follows the temperature bar and starts hidden, with a 10 dp
        // top margin.
        val weatherPanel = infoFlowController.feedbackWeather
        weatherPanel.setTimeBar(timeBarController.temperatureBar)
        weatherPanel.hidden = true
        weatherPanel.topMargin = (10 * scale).toInt()
        weatherPanel.right = 0
        weatherPanel.setBottom(false)
        val layout = HorizontalLayout()
        layout.setItemSpacing(buttonMargin)
        // tvButtons is built as a DisplayGroup with a horizontal layout, which is why doLayout
        // casts it back to validate it.
        tvButtons = DisplayGroup(layout)
        val hudContainer = hud
        hudContainer.addChild(tvButtons)
        val atlas = AssetHub.instance.uiAtlas
        // The buttons are added in order: landscape organizer, reload, settings, and the menu when
        // logging is on. Each is hidden when layoutMode is 2.
        var b = Button2()
        b.name = "tv-button"
        b.setup()
        b.setIcon(TextureSprite(atlas.findRegion("landscape")).also {
            it.color = 0xFFFFFF
        })
        b.setSkin(buttonSkin())
        tvButtons.addChild(b)
        if (layoutMode == 2) {
            b.setVisible(false)
        }
        b.actionEvent.add(rightLandscapeListener)
        b = Button2()
        b.name = "tv-button"
        b.setup()
        b.setIcon(TextureSprite(atlas.findRegion("reload")))
        val layoutContainer = buttonSkin()
        b.setSkin(layoutContainer)
        tvButtons.addChild(b)
        if (layoutMode == 2) {
            b.setVisible(false)
        }
        b.actionEvent.add(reinitListener)
        b = Button2()
        b.name = "tv-button"
        b.setup()
        b.setIcon(TextureSprite(atlas.findRegion("tv-settings")))
        b.setSkin(buttonSkin())
        tvButtons.addChild(b)
        if (layoutMode == 2) {
            b.setVisible(false)
        }
        b.actionEvent.add(settingsListener)
        // The debug menu button exists only when Config.logEnabled is set.
        if (Config.logEnabled) {
            b = Button2()
            b.name = "tv-button"
            b.setup()
            b.setIcon(TextureSprite(atlas.findRegion("ic_more_vert_white_24dp")))
            b.setSkin(buttonSkin())
            tvButtons.addChild(b)
            if (layoutMode == 2) {
                b.setVisible(false)
            }
            b.actionEvent.add(menuListener)
        }
        copyrightBar.height = 32 * scale
        hud.addChild(copyrightBar)
        val hidden = !UiOptions.hud.isVisible
        // Hidden mode 1 is used when the HUD option is off, otherwise 0.
        hud.getViewState().setHiddenMode(if (hidden) 1 else 0)
        // Subscribed on the event loop, and doBeforeChildrenDispose unsubscribes the same way.
        AppHolder.instance.mainThread.runOnEventLoop {
            YoModel.options.onChange.add(invalidateListener2)
        }
    }
}
