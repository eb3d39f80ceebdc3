package app.gl

import app.hud.LandscapeHudView
import app.landscape.WindowHost
import app.texture.AssetHub
import app.waitscreen.WaitScreenController
import app.window.LandscapeLaunchTask
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.RsMotionEvent

/**
 * A window's GL view: its renderer and stage, the wait screen shown while content loads, and the
 * HUD screen over the landscape, created once the window's preload is done.
 */
abstract class GlView {
    abstract val renderer: MpPixiRenderer

    val stage: AssetHub
        get() = renderer.stage as AssetHub

    val pixiStage: PixiStage
        get() = renderer.stage

    /**
     * The application host that the window pauses through, set once the window's preload is ready.
     */
    lateinit var host: WindowHost

    private var waitScreenController: WaitScreenController? = null
    private var screen: LandscapeHudView? = null

    fun setScreen(controller: WaitScreenController) {
        waitScreenController = controller
    }

    /**
     * The wait screen given by setScreen; it loads locations and landscapes behind its page.
     */
    val landscapeLoader: WaitScreenController
        get() = checkNotNull(waitScreenController) { "setScreen() was not called" }

    val pageManager: WaitScreenController
        get() = landscapeLoader

    fun getScreen(): LandscapeHudView? = screen

    val hud: LandscapeHudView
        get() = checkNotNull(screen) { "preload is not applied yet" }

    val landscapeView: LandscapeHudView
        get() = hud

    /** The landscape shown under the HUD. */
    fun landscape() = hud.landscape

    /** The HUD screen also hosts the mini games. */
    fun getGameHost(): LandscapeHudView = hud

    /** Touches on the GL surface, after the stage has had them. */
    val onTouch = EventSignal<RsMotionEvent>()

    fun dispatchTouch(event: RsMotionEvent) {
        onTouch.dispatch(event)
    }

    /**
     * Creates the HUD screen for this device.
     */
    protected abstract fun createRenderer(): LandscapeHudView

    protected open fun onPreload(preloadTask: LandscapeLaunchTask) {
    }

    /** The HUD screen covers the stage and follows its resizes. */
    private val stageResizeListener = EventListener<Any?> { updateScreenSize() }

    private fun updateScreenSize() {
        hud.setSize(pixiStage.width.toFloat(), pixiStage.height.toFloat())
        hud.apply()
        // The landscape host takes its bounds in the HUD's layout; laid out now (the phone's HUD
        // does so itself), it attaches its landscape before a frame draws the landscape's content.
        hud.landscapeHost.apply()
    }

    /**
     * Creates the HUD screen under the wait screen once the preload is done, and builds it over
     * the preloaded landscape, at the stage's size.
     */
    fun applyPreload(preloadTask: LandscapeLaunchTask) {
        val hud = createRenderer()
        screen = hud
        stage.addChildAt(hud, 0)
        hud.initialize(preloadTask)
        updateScreenSize()
        pixiStage.sizeEvents.add(stageResizeListener)
        onPreload(preloadTask)
    }

    open fun dispose() {
        if (screen != null) pixiStage.sizeEvents.remove(stageResizeListener)
    }
}
