/*
 * Builds an abstract layout box that stacks a landscape host, a HUD layer, an optional time-bar
 * background and a mini-game overlay for one app window. initialize must run once before most
 * members are used: it creates the host, scheme and landscape controllers, footer, badge bar and
 * monitor, then calls createControllers so a subclass fills in the lateinit controllers. Listeners
 * on the host keep hudReadConflict in step with whichever landscape is current and with its view
 * changes. The view also shows timed message bubbles and hearts over the sky, counts the open
 * bubbles to signal changeEvent, and ties the inspector folder's position to HUD alpha during a
 * folder animation.
 */
package app.hud

import app.radar.RadarButton
import de.UiSchemeController
import platform.Platform
import app.alarm.AlarmPrompt
import app.pelsaLix.BadgeBar
import app.core2.CrashReporter
import log.Logger
import app.core2.Threads
import app.toolbar.ToolbarView
import app.tooltip.DisplayGroup
import animation.FloatTween
import app.texture.AppResources
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.isDisposed
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setY
import text2.setText
import tween.Tweens as TweenUtil
import app.ui3.GradientCover
import app.ui3.HeroBubble
import app.ui3.RefreshSwitchController
import app.ui3.SparkEffect
import app.ui3.ControlSkins
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.gl.ui.AlphaSkin
import app.window.AppWindow
import yo.lib.mp.gl.landscape.core.LandscapeController
import app.window.WindowLandscape
import app.widget.clock.WidgetController
import app.window.LandscapeLaunchTaskAlias
import layout.LayoutContainer
import layout.Limit
import v6.NanoMonitor
import v6.TopBar
import app.social.SocialFooter
import overlay.PanelBase
import app.util3.MathUtil
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.UiOptions
import landscape.LandscapeContext

/**
 * Landscape HUD view.
 */
abstract class LandscapeHudView(val win: AppWindow) : LayoutBox() {
    val window: AppWindow
        get() = win
    /**
     * Scratch point for createBubble's coordinate conversion, reused on each call; createHeart
     * allocates its own.
     */
    private val tempPoint: Point3 = Point3()
    @JvmField
    val changeEvent = EventSignal<Event>()
    @JvmField
    protected var game: PanelBase? = null

    /** The layer over the HUD that a mini game shows in; it is visible while a game is on. */
    val overlay = LayoutContainer().also { it.isVisible = false }
    /**
     * Vertical anchor in this view's coordinates from which bubbles and hearts are placed.
     */
    var baseY = 0f
    @JvmField
    var offsetX = 0f
    @JvmField
    var offsetY = 0f
    private var tween: FloatTween? = null

    /**
     * Starts as NaN so the first scrollHud call never equals it, because NaN compares unequal to
     * every value.
     */
    private var lastScrollY = Float.NaN
    private var _arrow: GradientCover? = null
    /**
     * alphaBase and folderStartValue record the alpha and folder position when
     * startFolderAnimation runs; updateAlpha turns later alpha changes into folder positions
     * relative to them.
     */
    private var alphaBase = 0f
    private var animatingFolder = false
    private var folderStartValue = 0f
    /**
     * Guards against a second initialize call and lets disposal skip the lateinit fields when
     * initialize never ran.
     */
    private var initialized = false
    /**
     * Holds the HUD-space y of the landscape's conflict level, or -1 when the landscape defines
     * none; see updateHudReadConflict.
     */
    lateinit var hudReadConflict: Limit
        private set
    protected lateinit var copyrightBar: SocialFooter
    protected lateinit var timeBarContainer: DisplayObjectContainer
    @JvmField
    protected var timeBarBackground: ColorSheet = ColorSheet()
    protected lateinit var uiSchemeController: UiSchemeController
    lateinit var debugPanelController: DebugPanelController
        protected set

    lateinit var hud: ReportHud
        protected set
    lateinit var topBar: TopBar
    lateinit var header: ToolbarView
        protected set
    lateinit var refreshSwitchController: RefreshSwitchController
        protected set
    lateinit var nanoMonitor: NanoMonitor
    lateinit var landscapeHost: LandscapeHost
    lateinit var landscapeController: LandscapeController
    lateinit var timeBarController: TimeBarController
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var restoreLandscapeViewButtonController: RestoreLandscapeViewButtonController
        protected set
    lateinit var actionsContainer: DisplayGroup
        protected set
    lateinit var reportWeatherButton: ReportWeatherButton
        protected set
    lateinit var radarButton: RadarButton
    lateinit var alarmPromptController: AlarmPrompt
        protected set
    var menuButtonController: MenuButtonController? = null
        protected set
    protected var widgetController: WidgetController? = null
    lateinit var eventBox: BadgeBar

    init {
        // Colour 0 is set here; placeTimeBar later fixes the sheet's alpha at 0.5.
        timeBarBackground.setColor(0)
    }

    /**
     * Invalidates on any event; subclasses can register it on sources whose changes need a
     * relayout.
     */
    protected val invalidateListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            invalidate()
        }
    }
    /**
     * On a switch, moves layoutListener from the previous landscape to the new one (compared by
     * identity), so view changes on only the current landscape reach updateHudReadConflict.
     */
    private val landscapeChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (landscapeSwitched !== landscape) {
                landscapeSwitched?.onViewChange?.remove(layoutListener)
                landscapeSwitched = landscape
                landscape.onViewChange.add(layoutListener)
            }
            updateHudReadConflict()
        }
    }
    private val layoutListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateHudReadConflict()
        }
    }
    /**
     * Posts to the main thread so scene events from other threads relayout there; the disposal
     * check matters because the post may run after this view is gone.
     */
    protected var sceneListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            Threads.getMain().post {
                if (!isDisposed()) invalidate()
            }
        }
    }
        private set

    val landscape: Landscape
        get() = landscapeHost.getLandscape()

    val landscapeContext: LandscapeContext
        get() = landscapeController.context

    /**
     * Marks the tap event consumed according to the window input's consume-tap callback result.
     */
    private fun onLandscapeTap(e: Event?) {
        val consumed = win.getInput().getConsumeTap().invoke()
        (e as Event).consumed = consumed
    }

    private fun onUiChange(value: Any?) {
        invalidate()
    }

    /**
     * Converts the landscape's horizon y into this view's space; when baseY is above it, the
     * bubble drops 20% of the gap, e.g. baseY 100 and horizon 300 give y 140. A missing scheme
     * colour records the scheme with CrashReporter and throws. The sky's white alpha fades to 0
     * over 1 s and back to 1 over 2 s once the bubble hides, unless the view is disposed.
     */
    private fun createBubble(text: String): HeroBubble {
        val scheme = requireStage().getUiManager()
        val landscapeView = landscape.getView()
        val container = landscapeView.container
        tempPoint.y = landscapeView.getHorizonY().toFloat()
        container.localToGlobal(tempPoint, tempPoint)
        globalToLocal(tempPoint, tempPoint)
        val skyLimit = tempPoint.y
        val bubble = HeroBubble(scheme.getTheme(), this)
        bubble.setX2(width / 2f)
        bubble.setY2(baseY)
        if (!skyLimit.isNaN() && baseY < skyLimit) {
            bubble.setY2(baseY + (skyLimit - baseY) * 0.2f)
        }
        bubble.setPivotMode(1)
        bubble.setScaleFrom(1.2f)
        bubble.setScaleTo(2.4f)
        bubble.setDuration(4000L)
        val alpha = scheme.getProperty("alpha") as Float
        val color = scheme.getProperty("color")
        if (color == null) {
            CrashReporter.setString("scheme", scheme.getScheme().toString())
            error("color is null, see scheme variable")
        }
        bubble.setColor(color as Int)
        bubble.setAlpha2(alpha)
        val textField = bubble.getHero()
        textField.setText(text)
        textField.maxWidth = 600 * scheme.getDpiScale()
        val cameraGlow = landscape.getView().getSkyPart()
        val animation = cameraGlow.getWhiteAlphaTween()
        animation.setTarget(0f)
        animation.setDuration(1000)
        animation.start()
        bubble.onHidden.addOnce(object : EventListener<Any> {
            override fun onEvent(value: Any) {
                if (!isDisposed()) {
                    val showAnimation = cameraGlow.getWhiteAlphaTween()
                    showAnimation.setTarget(1f)
                    showAnimation.setDuration(2000)
                    showAnimation.start()
                }
            }
        })
        return bubble
    }

    /**
     * Number of bubbles shown by showMessage that have not yet fired onHidden.
     */
    private var activeCount = 0
    /**
     * Compares the before and after state so 0→1 and 1→0 dispatch changeEvent while 1→2 does not.
     */
    private fun setActiveCount(value: Int) {
        if (activeCount == value) return
        val hasMessages = hasActiveMessages()
        activeCount = value
        if (hasMessages != hasActiveMessages()) {
            changeEvent.dispatch(null)
        }
    }

    fun hasActiveMessages(): Boolean {
        return activeCount != 0
    }

    protected fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Changing the mode refreshes several controllers, so it must be set only after
     * createControllers has assigned them; setting the same value does nothing.
     */
    var layoutMode = 0
        set(layoutMode) {
            if (layoutMode == field) return
            field = layoutMode
            liveButtonController.updateLayout()
            timeIndicatorController.refresh()
            inspectorFolderController.forceForecastUpdate()
            restoreLandscapeViewButtonController.requestRefresh()
            precipitationChanceController.refresh()
            infoFlowController.refreshVisibility()
            invalidate()
        }

    /**
     * Called from initialize after the host, HUD, footer, badge bar and monitor exist and before
     * the debug panel; it must assign the lateinit controllers that layoutMode, updateAlpha and
     * the folder methods use.
     */
    protected abstract fun createControllers()

    /** A fresh background skin for a HUD button, from the stage's render configuration. */
    fun buttonSkin(): DisplayObject? = (requireStage().sceneTracker.renderConfig as? ControlSkins)?.createButtonSkin()

    /**
     * The skin of the HUD's buttons that the offers' tooltips point at and highlight: a sheet of
     * the style's background colour and alpha.
     */
    fun defaultButtonSkin(): AlphaSkin {
        val style = requireStage().style
        return AlphaSkin().apply {
            color = style.getColor("backgroundColor")
            // Converts the 0–1 alpha to 0–255 with truncation, e.g. 0.5 gives 127.
            alphaLevel = (style.getFloat("backgroundAlpha") * 255).toInt()
        }
    }

    /**
     * Increments the count before showing, and the onHidden listener decrements it, so
     * hasActiveMessages is true while any bubble is up.
     */
    fun showMessage(text: String) {
        val bubble = createBubble(text)
        val dismissListener = object : EventListener<Any> {
            override fun onEvent(value: Any) {
                setActiveCount(activeCount - 1)
            }
        }
        bubble.onHidden.addOnce(dismissListener)
        setActiveCount(activeCount + 1)
        bubble.show()
    }

    /**
     * Does nothing until layout gives a height; a landscape without info throws. Otherwise y =
     * height + scale·(level·vectorScale − originY), e.g. height 800, scale 0.5, originY 1000,
     * level 600, vectorScale 1 give 600.
     */
    open fun updateHudReadConflict() {
        if (height.isNaN()) {
            return
        }
        val info: LandscapeInfo = landscape.getInfo() ?: error("Required value was null.")
        val level = info
            .manifest
            .defaultView
            .hudConflictLevel
        var y = -1
        if (level != -1) {
            val landscapeView = landscape.getView()
            val container = landscapeView.container
            y = (height + container.scale * (-landscapeView.getOriginY() + level * landscapeView.vectorScale)).toInt()
        }
        hudReadConflict.value = y
    }

    /**
     * A folder left exactly open or closed just finishes its transition; one stopped midway
     * animates to the nearer end, opening above 0.5. Either way it restores the interaction that
     * startFolderAnimation turned off.
     */
    fun finishFolderAnimation() {
        if (animatingFolder) {
            animatingFolder = false
            val value = inspectorFolderController.currentPosition
            if (value == 0f || value == 1f) {
                inspectorFolderController.finishTransition()
            } else {
                inspectorFolderController.startAnimation(value > 0.5)
            }
        }
        forecastPanelController.getHitArea().setInteractive(true)
        timeBarController.getView().setInteractive(true)
    }

    /**
     * The actions container keeps its alpha on TV. While a folder animation runs, position = alpha
     * + folderStartValue − alphaBase clamped to 0..1, e.g. base 1, start 1, alpha 0.3 give 0.3.
     */
    open fun updateAlpha(alpha: Float) {
        timeBarController.getView().getTrack().setContentAlpha(alpha)
        timeBarController.getView().setAlpha(alpha)
        forecastPanelController.getView().setAlpha(alpha)
        if (!Platform.isTv()) {
            actionsContainer.setAlpha(alpha)
        }
        if (animatingFolder) {
            val relativeAlpha = alpha + folderStartValue - alphaBase
            inspectorFolderController.setPosition(MathUtil.min(1f, MathUtil.max(0f, relativeAlpha)))
        }
    }

    /**
     * Folder animation is skipped on large screens in landscape orientation, and only runs when
     * the inspector is active or set visible and its shown state differs from the requested one.
     * Closing deactivates the content first; a transition already running supplies the start
     * position. The forecast hit area and time bar stay non-interactive until
     * finishFolderAnimation.
     */
    fun startFolderAnimation(alpha: Float, opened: Boolean) {
        val stage = this.requireStage()
        alphaBase = alpha
        val isPortrait = stage.isAscending
        val weatherAnimations = !(Platform.isLargeScreen() && !isPortrait)
        val folder = inspectorFolderController.inspectorView
        animatingFolder = weatherAnimations &&
            (inspectorFolderController.isActive() || UiOptions.Hud.inspector.isVisible) &&
            folder.isFullShown() != opened
        if (animatingFolder) {
            if (!opened) {
                inspectorFolderController.inspector.contentActive = false
            }
            folderStartValue = if (folder.isFullShown()) 1f else 0f
            if (inspectorFolderController.isActive()) {
                folderStartValue = inspectorFolderController.currentPosition
            }
            inspectorFolderController.requestOpen(opened)
        }
        forecastPanelController.getHitArea().setInteractive(false)
        timeBarController.getView().setInteractive(false)
    }

    /**
     * Created on first access and kept for later calls.
     */
    protected val arrowView: GradientCover
        get() {
            var arrow = _arrow
            if (arrow == null) {
                arrow = GradientCover()
                arrow.setDirection(3)
                _arrow = arrow
            }
            return arrow
        }

    /**
     * Returns early when initialize never ran, since the lateinit fields would throw on access;
     * otherwise it undoes the listener registrations made in initialize, including the one on the
     * landscape currently tracked.
     */
    override fun doBeforeChildrenDispose() {
        if (!initialized) return
        timeBarBackground.dispose()
        landscapeHost.touchController.onTap.remove(::onLandscapeTap)
        uiSchemeController.dispose()
        eventBox.dispose()
        nanoMonitor.dispose()
        debugPanelController.dispose()
        refreshSwitchController.dispose()
        landscapeController.dispose()
        landscapeSwitched?.onViewChange?.remove(layoutListener)
        landscapeSwitched = null
        landscapeHost.landscapeSwitched.remove(landscapeChangeListener)
        win.onUiChange.remove(::onUiChange)
    }

    /**
     * Throws when no game was added; the overlay stays a child but is hidden.
     */
    fun removeGame() {
        val game = game ?: error("Required value was null.")
        overlay.removeChild(game)
        overlay.isVisible = false
        invalidate()
    }

    /**
     * Order matters: the host exists before the scheme and landscape controllers that take it,
     * landscapeSwitched is seeded with the first landscape so the switch listener can detect a
     * real change, and the thread scheduler is flushed last.
     */
    open fun initialize(preloadTask: LandscapeLaunchTaskAlias) {
        check(!initialized)
        initialized = true
        val stage = this.requireStage()
        val uiManager = stage.getUiManager()
        hud = ReportHud(this)
        hud.name = "hud"
        landscapeHost = LandscapeHost(preloadTask.landscapeContext)
        Logger.info("After LandscapeHost created, landscapeHost=$landscapeHost")
        landscapeHost.landscapeSwitched.add(landscapeChangeListener)
        val landscapeView = landscapeHost.getLandscape()
        landscapeView.onViewChange.add(layoutListener)
        val uiSchemeController = UiSchemeController(uiManager, landscapeHost)
        uiSchemeController.start()
        this.uiSchemeController = uiSchemeController
        hudReadConflict = Limit()
        landscapeController = WindowLandscape(win, landscapeHost, preloadTask.landscapeContext)
        landscapeController.attach(preloadTask.getLandscape())
        landscapeSwitched = landscapeView
        addChild(landscapeHost)
        refreshSwitchController = RefreshSwitchController(this)
        landscapeHost.touchController.onTap.add(::onLandscapeTap)
        addChild(hud)
        copyrightBar = SocialFooter(this)
        eventBox = BadgeBar(win)
        nanoMonitor = NanoMonitor()
        win.onUiChange.add(::onUiChange)
        createControllers()
        debugPanelController = DebugPanelController(win)
        debugPanelController.start()
        threadController.scheduler.flush()
    }

    private var landscapeSwitched: Landscape? = null

    /**
     * Puts the background at the HUD's index, pushing the HUD above it, or one past it when
     * minimap is 1 so it covers the HUD; with the HUD at index 2, minimap 0 gives 2 and minimap 1
     * gives 3.
     */
    open fun placeTimeBar(value: Boolean, minimap: Int) {
        var index = children.indexOf(hud)
        if (minimap == 1) {
            index++
        }
        DisplayUtil.addOrRemoveChild(this, timeBarBackground, value, index)
        timeBarBackground.setAlpha(0.5f)
        invalidate()
    }

    /**
     * Adds the overlay as a child on each call and lays out at once through apply.
     */
    fun addGame(game: PanelBase) {
        overlay.addChild(game)
        addChild(overlay)
        overlay.isVisible = true
        this.game = game
        invalidate()
        apply()
    }

    /**
     * Spark area runs from baseY to the horizon when baseY is above it, else uses the view height;
     * it is at least 200·dpi tall, grown evenly up and down, e.g. dpi 2 and height 300 give height
     * 400 and y moved up 50. minScale makes a heart 20·dpi wide, and night lowers peak alpha.
     */
    fun createHeart(): SparkEffect {
        val width = width
        var height = height
        var y = baseY
        val landscapeView = landscape.getView()
        val container = landscapeView.container
        val localPoint = Point3()
        localPoint.y = landscapeView.getHorizonY().toFloat()
        container.localToGlobal(localPoint, localPoint)
        globalToLocal(localPoint, localPoint)
        val skyLimit = localPoint.y
        if (!skyLimit.isNaN() && baseY < skyLimit) {
            height = skyLimit - y
        }
        val stage = this.stage ?: error("Required value was null.")
        val scale = stage.getUiManager().getDpiScale()
        val scaledHeight = 200 * scale
        if (height < scaledHeight) {
            val dy = (scaledHeight - height) / 2
            y -= dy
            height = scaledHeight
        }
        var result = SparkEffect(landscapeController.context)
        result.sparkSymbol = "Heart"
        result.setBounds(0f, y, width, height)
        val spriteTree = AppResources.getInstance().getAssets().getUi().spriteTree ?: error("Required value was null.")
        val heartTexture = spriteTree.createByKey(result.sparkSymbol) as Sprite
        result.minScale = 20 * scale / heartTexture.width
        result.maxScale = result.minScale * 2f
        result.peakAlpha = (if (landscapeContext.isNight()) 0.15f else 0.45f)
        result.duration = 6000
        result.maxSparks = 7
        return result
    }

    /**
     * Ignores repeats of the same y. The first call snaps the HUD to y and creates a 250 ms tween;
     * later calls retarget it, cancelling any run in progress before restarting.
     */
    protected fun scrollHud(y: Float) {
        if (lastScrollY == y) return
        lastScrollY = y
        var tween = tween
        if (tween == null) {
            tween = TweenUtil.createYTween(hud)
            tween.setDuration(250)
            this.tween = tween
            hud.setY(y)
        }
        tween.setTarget(y)
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    /**
     * Runs after layout, when height is known, so the conflict value uses the new size.
     */
    override fun doLayout() {
        updateHudReadConflict()
    }

    open fun setTimeBarInteractive(value: Boolean) {
        timeBarBackground.setInteractive(value)
    }

    /**
     * Always passes minimap 1, so the background goes just above the HUD.
     */
    open fun setTimeBarShown(value: Boolean) {
        placeTimeBar(value, 1)
    }

    companion object
}
