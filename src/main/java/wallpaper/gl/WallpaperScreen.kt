/*
 * Provides the base display box of the wallpaper scene. It owns the landscape host and its
 * controller, a HUD that holds the touch view and the landscape panel, a decorator and a UI scheme
 * controller. initScreen builds all of these in order and then lets a subclass add its own content
 * through setupContent. Changes to the darkened or cover flags, panel layout and panel visibility
 * invalidate the layout. Landscape state changes update the dark glass alpha. setYOffset moves the
 * content container up or down, jumping when the renderer is paused and using a 250 ms tween
 * otherwise. Teardown removes the listeners and disposes the controllers only if initScreen ran.
 */
package wallpaper.gl

import android.content.Intent
import animation.FloatTween
import app.core2.AppContext
import app.core2.getWorkerThread
import app.core2.logInfo
import decor.LandscapeDecorator
import device.DeviceInfo
import app.util2.AngleUtils
import metrics.ScreenUtils
import app.ui3.LandscapePanel
import app.ui3.TopCoverRenderable
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import tween.Tweens
import v6.NanoMonitor as InteractionState
import layout.LayoutContainer
import de.UiSchemeController
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.wallpaper.Wallpaper

/**
 * Most members rest on lateinit fields set in initScreen, so that method must run before
 * landscape, landscapeContext or setYOffset are used.
 */
abstract class WallpaperScreen(@JvmField var engine: Wallpaper.Engine) : LayoutBox() {
    private var coverVisible = false
    protected var darkGlassSheet: ColorSheet? = null

    @JvmField
    protected var darkened = false
    private var landscapeAttached = false
    lateinit var landscapeController: WallpaperLandscapeController
    protected lateinit var landscapeDecorator: LandscapeDecorator
    protected lateinit var landscapePanel: LandscapePanel
    private lateinit var landscapeHost: LandscapeHost
    protected lateinit var touchHandler: LocationTitleView
    private lateinit var uiSchemeController: UiSchemeController
    private var topCoverRenderable: TopCoverRenderable? = null
    protected var density: Int = 0
    protected lateinit var interactionState: InteractionState
    protected lateinit var hud: LayoutContainer
    @JvmField
    protected var contentContainer: DisplayObjectContainer = DisplayObjectContainer()

    private var bottomCover: ColorSheet = ColorSheet()

    init {
        bottomCover.name = "bottom_cover"
        // Vertices 0 and 1 get one colour and vertices 2 and 3 another, so the sheet is drawn as a
        // gradient between its two edges.
        bottomCover.setVertexColor(0, 0)
        bottomCover.setVertexColor(1, 0)
        bottomCover.setVertexColor(2, -16777216)
        bottomCover.setVertexColor(3, -16777216)
    }

    private var yOffset = 0f
    private var yTween: FloatTween? = null
    /**
     * The sheet is created on the first read and cached in darkGlassSheet. Until that read,
     * sunMoonListener has no sheet to update.
     */
    protected val darkGlass: ColorSheet
        get() {
            var sheet = this.darkGlassSheet
            if (sheet == null) {
                sheet = ColorSheet()
                this.darkGlassSheet = sheet
                sheet.name = "darkGlass"
                sheet.setVertexColor(0, 1610612736)
                sheet.setVertexColor(1, 1610612736)
                sheet.setVertexColor(2, 1610612736)
                sheet.setVertexColor(3, 1610612736)
            }
            return sheet
        }

    /**
     * This works like darkGlass: the cover is created on the first read and then reused.
     */
    protected val topCover: TopCoverRenderable
        get() {
            var cover = this.topCoverRenderable
            if (cover == null) {
                cover = TopCoverRenderable()
                this.topCoverRenderable = cover
                cover.name = "top_cover"
            }
            return cover
        }
    @JvmField
    protected var viewIndex: Int = 0
    val landscape: Landscape
        get() = this.landscapeHost.getLandscape()

    /**
     * A null landscape gives false. A landscape without info makes checkNotNull throw.
     */
    protected fun isSkyLandscape(landscape: Landscape?): Boolean {
        if (landscape == null) return false
        val id = checkNotNull(landscape.info).id
        return "com.yowindow.sky" == id || "com.yowindow.ocean" == id
    }

    /**
     * If the value is unchanged, the method returns early, so layout is invalidated only on a real
     * change.
     */
    fun setDarkened(value: Boolean) {
        if (this.darkened == value) return

        this.darkened = value

        invalidate()
    }

    fun setCoverVisible(value: Boolean) {
        if (this.coverVisible == value) return

        this.coverVisible = value

        invalidate()
    }

    /**
     * The host and the controller come first, because landscapeContext is read through
     * landscapeController when the state listener is added below.
     */
    fun initScreen(landscape: Landscape) {
        this.landscapeHost = LandscapeHost(engine.landscapeContext)
        logInfo("Wallpaper, landscapeHost=$landscapeHost")
        this.landscapeController = WallpaperLandscapeController(engine, landscapeHost, engine.landscapeContext)
        landscapeController.attach(landscape)
        // Opens the alarm list when requested by the landscape
        landscapeController.dispatcher.post {
            getWorkerThread().post {
                val intent = Intent(AppContext.context, AlarmListActivity::class.java)
                // The activity is started from the application context rather than from an
                // activity, which is why it needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                AppContext.context.startActivity(intent)
            }
        }
        // This flag tells doBeforeChildrenDispose that the listeners and controllers exist and can
        // be released.
        this.landscapeAttached = true
        addChild(this.contentContainer)
        this.interactionState = InteractionState()
        getWorkerThread().post { isDisposed }
        density = ScreenUtils.densityOf(DeviceInfo.instance.dpi)
        this.contentContainer.addChild(this.landscapeHost)
        this.hud = LayoutContainer()
        addChild(this.hud)
        this.touchHandler = LocationTitleView(this)
        DisplayUtil.nestChildAt(this.hud, this.touchHandler, true)

        this.landscapeDecorator = LandscapeDecorator()
        this.landscapeDecorator.attachHost(landscapeHost)
        this.landscapePanel = DefaultLandscapeView(landscapeHost)
        this.hud.addChild(this.landscapePanel)
        this.landscapePanel.onAfterLayout.add(panelListener)
        this.landscapePanel.onVisibilityChange.add(stageListener)

        this.landscapeContext.stateEvent.add(sunMoonListener)

        setupContent()

        // The screen must already be on a stage here; otherwise checkNotNull throws.
        val controller = UiSchemeController(checkNotNull(stage).uiManager, landscapeHost)
        this.uiSchemeController = controller
        controller.start()

        threadController.flush()
    }

    protected abstract fun setupContent()

    /**
     * The landscapeAttached guard keeps teardown from reading lateinit fields that were never set,
     * which would throw.
     */
    override fun doBeforeChildrenDispose() {
        if (this.landscapeAttached) {
            this.landscapePanel.onAfterLayout.remove(panelListener)
            this.landscapePanel.onVisibilityChange.remove(stageListener)
            this.landscapeContext.stateEvent.remove(sunMoonListener)

            this.uiSchemeController.dispose()
        }
        if (this.landscapeAttached) {
            this.landscapeController.dispose()
        }
    }

    private val panelListener: EventListener<Event> = EventListener { invalidate() }
    private val stageListener: EventListener<Event?> = EventListener { invalidate() }
    /**
     * The alpha is updated only after darkGlass has created the sheet.
     */
    private val sunMoonListener: EventListener<DeltaEvent> = EventListener{
        darkGlassSheet?.let { updateDarkGlassAlpha(it) }
    }

    protected fun setYOffset(value: Float) {
        // Setting the same offset again does nothing, so it neither starts a tween nor requests a
        // render.
        if (yOffset == value) return

        yOffset = value

        val renderer = requireStage().renderer
        // A paused renderer draws no tween frames, so the container jumps to the value and a
        // single frame is requested.
        if (renderer.isPaused) {
            contentContainer.y = value
            engine.view.renderer.requestRender()
            return
        }

        var t = yTween
        // The first call only creates the tween and places the container directly. Later calls set
        // a new target, cancel any running tween and start it again.
        if (t == null) {
            t = Tweens.createYTween(contentContainer)
            t.setDuration(250L)
            yTween = t
            contentContainer.y = value
            return
        }
        t.setTargetValue(value)
        if (t.isRunning()) {
            t.cancel()
        }
        t.start()
    }

    protected fun updateDarkGlassAlpha(darkGlass: ColorSheet) {
        // The sun elevation is passed with the bounds 3 and 5 and the output range 0 to 1, and the
        // result becomes the glass alpha.
        darkGlass.alpha = (AngleUtils.interpolate( landscapeContext.sunElevation, 3f, 5f, 0f, 1f))
    }

    /**
     * This is valid only after initScreen has created landscapeController.
     */
    val landscapeContext get() = landscapeController.context
}
