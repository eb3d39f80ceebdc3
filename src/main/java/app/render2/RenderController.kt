/*
 * Drives the landscape HUD on a GL surface view: the renderer comes from the surface view, touches
 * on the surface are forwarded to the view's dispatchTouch, and surface changes invalidate the
 * HUD. onPreload hooks the surface-change listener, createRenderer picks the screen controller for
 * the platform, and dispose unhooks both listeners before the base view and then the surface view
 * are torn down.
 */
package app.render2

import app.gl.GlPixiRenderer
import app.hud.AppPhoneScreen
import app.hud.AppTabletScreen
import app.hud.LandscapeHudView
import platform.Platform
import app.preload.MainWindowBase
import app.surface.GlSurfaceView
import app.tablet.TabletScreenController
import app.gl.GlView
import app.window.LandscapeLaunchTask
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.RsMotionEvent

class RenderController(
    private val app: MainWindowBase,
    val glSurfaceView: GlSurfaceView,
) : GlView() {

    override val renderer: MpPixiRenderer
        get() = glSurfaceView.renderer

    val rendererView: GlPixiRenderer
        get() = renderer as GlPixiRenderer

    val scene: LandscapeHudView
        get() = hud

    init {
        // Touch forwarding starts at construction, before any preload, and is removed again in
        // dispose.
        glSurfaceView.onTouch.add(::onTouch)
    }

    /**
     * Kept in a field so the very same listener instance can be removed in onPreload and dispose.
     */
    private val surfaceChangedListener = EventListener<Any> { hud.invalidate() }

    private fun onTouch(event: RsMotionEvent?) {
        dispatchTouch(event as RsMotionEvent)
    }

    /**
     * The listener is removed before being added, so preloading more than once still leaves a
     * single subscription.
     */
    override fun onPreload(preloadTask: LandscapeLaunchTask) {
        // The window's insets (the status bar's height) place the HUD's top bar.
        app.onSurfaceChanged.remove(surfaceChangedListener)
        app.onSurfaceChanged.add(surfaceChangedListener)
    }

    /**
     * The tablet-controller check is tried before the phone check; AppTabletScreen is used only
     * when both are false.
     */
    override fun createRenderer() = when {
        Platform.useTabletController() -> TabletScreenController(app)
        Platform.usePhoneScreen() -> AppPhoneScreen(app)
        else -> AppTabletScreen(app)
    }

    override fun dispose() {
        // A running game is removed only once the renderer is ready, before the surface is disposed.
        if (rendererView.isReady && app.gameController.isActive()) getGameHost().removeGame()
        glSurfaceView.onTouch.remove(::onTouch)
        app.onSurfaceChanged.remove(surfaceChangedListener)
        super.dispose()
        // The surface view is disposed last, after the listeners are removed and the base view has
        // been disposed.
        glSurfaceView.dispose()
    }
}
