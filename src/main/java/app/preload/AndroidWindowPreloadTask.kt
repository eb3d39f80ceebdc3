package app.preload

import app.scenes.ScenePackRegistry
import android.view.ViewGroup
import app.core2.getWorkerThread
import app.gl.GlView
import app.platform.LocationPermission
import app.render2.RenderController
import app.sound.AudioSoundManager
import app.surface.GlSurfaceView
import app.texture.TextureAtlasTask
import app.ui3.ControlSkins
import app.window.LandscapeLaunchTask
import landscape.LandscapeContext
import platform.Platform
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.YoModel

/**
 * The preload of a main window on Android. It puts the window's GL surface into the window's
 * container and waits until the surface exists (the renderer's stage and GL thread come with it);
 * then it builds the render controller over the surface, the landscape context over the window's
 * moment model and the HUD skins, and finds the first location (the device location when it is
 * allowed, else the IP location).
 */
open class AndroidWindowPreloadTask(private val mainWindow: MainWindowBase) : LandscapeLaunchTask(mainWindow) {
    val surface = GlSurfaceView(mainWindow.context)

    val uiAtlasTask: TextureAtlasTask
        get() = uiLoadTask

    init {
        mainWindow.container.addView(surface, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun doInit() {
        super.doInit()
        val surfaceTask = ActionTask()
        surfaceTask.setName("glSurfaceCreated")
        surfaceTask.start()
        add(surfaceTask)
        // The signal comes on the GL thread: the stage and the window's GL model are built there,
        // the first location is found on the worker thread.
        surface.onSurfaceCreated.addOnce {
            if (isFinished || isCancelled) return@addOnce
            startPreloadTask()
            getWorkerThread().post {
                if (isFinished || isCancelled) return@post
                onSurfaceReady()
                surfaceTask.done()
            }
        }
    }

    private fun onSurfaceReady() {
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
        return ScenePackRegistry(mainWindow.glView.renderer, mainWindow.glModel.momentModel, soundManager)
    }

    override fun createRenderConfig(): ControlSkins = ControlSkins(mainWindow.glView.stage.uiManager)

    override fun createStage(): GlView {
        mainWindow.glThreadController = surface.renderer.threadController
        return RenderController(mainWindow, surface)
    }
}
