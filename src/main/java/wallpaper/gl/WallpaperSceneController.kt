package wallpaper.gl

import app.gl.GlPixiRenderer
import platform.Platform
import rs.lib.mp.event.EventListener
import app.waitscreen.WaitScreenController
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper

class WallpaperSceneController(val engine: Wallpaper.Engine, val renderer: GlPixiRenderer) {
    private var attached = false
    lateinit var screen: WallpaperScreen
    lateinit var waitScreenController: WaitScreenController

    fun getStage() = renderer.stage

    private fun updateScreenSize() {
        val stage = checkNotNull(getStage())
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
        screen.apply()
    }

    fun dispose() {
        // The skins (render config) and wait screen are only touched while the renderer is ready.
        if (renderer.isReady) {
            getStage().sceneTracker.dispose()
            // The wait screen exists once the stage was set up (a scene may end before), and
            // hides only while it is on the stage.
            if (::waitScreenController.isInitialized && waitScreenController.view.stage != null) waitScreenController.hide()
        }
        // Screen and listener exist only after attachScreen, and the lateinit screen would throw
        // otherwise.
        if (attached) {
            // Off the stage first, so that its boxes schedule no layout while they are disposed.
            getStage().removeChild(screen)
            screen.dispose()
            getStage().sizeEvents.remove(rendererResizeListener)
        }

        // The renderer is disposed last, after the screen no longer uses its stage.
        renderer.dispose2()
    }

    fun attachScreen(landscape: Landscape) {
        // Set first so dispose cleans up even if setup below throws.
        attached = true
        val stage = getStage()
        val screen = if (Platform.isMaterialUi()) {
            LandscapeWallpaperViewController(engine)
        } else {
            BlurredWallpaperViewController(engine)
        }
        this.screen = screen
        // Index 0 puts the screen below the other stage children.
        stage.addChildAt(screen, 0)
        screen.initScreen(landscape)
        // Sizes the screen once now, and the listener added next handles later resizes.
        updateScreenSize()

        stage.sizeEvents.add(rendererResizeListener)
    }

    fun showWaitScreen() {
        waitScreenController = WaitScreenController(renderer)
        waitScreenController.name = "Wallpaper"
    }

    private val rendererResizeListener: EventListener<Any?> = EventListener {
        updateScreenSize()
    }
}
