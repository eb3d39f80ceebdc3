package app.preload

import android.view.ViewGroup
import app.gl.GlView
import app.platform.LocationPermission
import app.render2.RenderController
import app.sound.AudioSoundManager
import app.surface.GlSurfaceView
import app.texture.TextureAtlasTask
import app.thread.GlThreadController
import app.ui3.ControlSkins
import app.window.LandscapeLaunchTask
import landscape.LandscapeContext
import platform.Platform
import rs.lib.mp.task.Task2
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel

/**
 * The preload of a main window on Android: the GL surface in the window's container with its
 * render controller, the landscape context over the window's moment model, the HUD skins, and the
 * first location (the device location when it is allowed, else the IP location).
 */
open class AndroidWindowPreloadTask(private val mainWindow: MainWindowBase) : LandscapeLaunchTask(mainWindow) {
    val uiAtlasTask: TextureAtlasTask
        get() = uiLoadTask

    val landscape: Landscape
        get() = getLandscape()

    override fun doInit() {
        super.doInit()
        startPreloadTask()
        val locationManager = YoModel.locationManager
        if (locationManager.fixedHomeId != null) {
            onLocationSelected(locationManager.selectedId)
        } else {
            onFirstLocationMissing()
        }
    }

    override fun createFirstLocationTask(): Task2? {
        if (!Platform.isGeoLocationSupported() || !LocationPermission.isGranted()) return null
        return createGeoLocationTask()
    }

    override fun createLandscapeContext(): LandscapeContext {
        val soundManager = AudioSoundManager(mainWindow.context, "sound")
        mainWindow.soundManager = soundManager
        return LandscapeContext(mainWindow.glView.renderer, mainWindow.glModel.momentModel, soundManager)
    }

    override fun createRenderConfig(): ControlSkins = ControlSkins(mainWindow.glView.stage.uiManager)

    override fun createStage(): GlView {
        val surface = GlSurfaceView(mainWindow.context)
        mainWindow.container.addView(surface, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mainWindow.glThreadController = GlThreadController(surface)
        return RenderController(mainWindow, surface)
    }
}
