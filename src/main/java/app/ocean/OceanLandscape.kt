/*
 * Builds an ocean scene from a water layer, a part with sea life, a flock of seagulls and a sky
 * reflection. doInit creates these parts, and it must run first because the other hooks read its
 * lateinit fields. createContent configures the water and puts it under the root container.
 * onContentCreated then sets up the projector and the reflection's sky colour. The custom JSON
 * flags "sand", "fishAndShips" and "ice" are applied again on each info change. Sea life shows
 * only when fish and ships are on and winter ice is not showing, and doLoad queues the water data
 * and a sound download on the worker thread.
 */
package app.ocean

import app.core2.getWorkerThread
import platform.Platform
import app.render.Projector
import rs.lib.mp.file.FileLocation
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadedTask
import rs.lib.mp.task.WrapperTask
import sky.SkyColor
import water.WaterLayer
import water.WaterListener
import water.WaterLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
    lateinit var waterLayer: WaterLayer
    lateinit var oceanLifePart: OceanLifePart
    private lateinit var birds: Bird
    lateinit var reflection: LandscapeReflection
    /**
     * This task is cancelled on the worker thread when the landscape is disposed.
     */
    var sceneLoadTask : Task2? = null
    /**
     * This is assigned only when the sound download succeeds, so it stays null if the download
     * fails.
     */
    var soundFile: FileLocation? = null
    /**
     * This caches the "fishAndShips" flag from applyLandscapeSettings so that updateOceanLife can
     * read it on a season change.
     */
    private var hasFishAndShips = false
    /**
     * This property has no backing field, so reads and writes go to the view's projector and need
     * the view set in doInit.
     */
    private var projector: Projector
        get() = getView().projector
        set(value) { getView().projector = value }

    override fun onContentCreated() {
        projector = Projector()
        // The view's bottom is at depth 50, where the nearest life swims; OceanLifePart.doLayout
        // fits the water from its horizon down to it.
        projector.setDistance(50f)
        projector.setFieldOfView(25f)
        // The clip range is symmetric about zero, so a view height of 800 gives planes at -800 and
        // 800.
        projector.nearPlane = -viewHeight().toFloat()
        projector.farPlane = viewHeight().toFloat()

        // Index 0 places the reflection before all the landscape's other children.
        addChildAt(reflection, 0)

        val skyColor = getView().getSkyPart().getSkyColor()
        val skyReflectionColor = SkyColor.Reflection(skyColor)
        reflection.setSkyColor(skyReflectionColor)

        // Settings must be applied first, because updateOceanLife reads hasFishAndShips and the
        // ice state they set.
        applyLandscapeSettings()
        updateOceanLife()
    }

    private fun applyLandscapeSettings() {
        val info = requireNotNull(getLandscapeInfo())
        val custom = info.customJson
        val sand = JsonHelper.getBooleanOr(custom, "sand", true)
        waterLayer.setBeachEnabled(sand)
        hasFishAndShips = JsonHelper.getBooleanOr(custom, "fishAndShips", true)
        // Birds are added or removed only when the flag differs from whether they are attached, so
        // calling this again never adds them twice.
        hasFishAndShips.let { fish ->
            if (fish != (birds.parent != null)) {
                if (fish) {
                    getRootPart().add(birds)
                } else {
                    getRootPart().remove(birds)
                }
            }
        }
        val ice = JsonHelper.getBooleanOr(custom, "ice", false)
        waterLayer.setIceEnabled(ice)
    }

    private fun updateOceanLife() {
        val season = context.getDay().seasonId == "winter"
        // Ice counts only in winter, so with ice enabled in summer the sea life can still show.
        val iceVisible = season && waterLayer.getIceEnabled()
        val lifeVisible = hasFishAndShips && !iceVisible
        // This is already in the wanted state, e.g. hidden with winter ice and already detached,
        // so nothing changes.
        if (lifeVisible == (oceanLifePart.parent != null)) {
            return
        }
        if (lifeVisible) {
            getRootPart().add(oceanLifePart)
        } else {
            getRootPart().remove(oceanLifePart)
        }
    }

    override fun doDispose() {
        // Once added to the landscape, the water layer is disposed with the landscape's children.
        if (!waterLayer.isDisposed) waterLayer.dispose()
        // The cancel is posted to the worker thread, where the load task was built, instead of
        // running on the disposing thread.
        getWorkerThread().post {
            sceneLoadTask?.cancel()
        }
        super.doDispose()
    }

    override fun doInit() {
        setView(LandscapeView(this))
        getView().setOrigin(0f, 0f)
        getView().setScale(1f)

        waterLayer = WaterLayer(getView())

        oceanLifePart = OceanLifePart(waterLayer)
        // Sea life starts attached, and updateOceanLife may detach it later from the settings and
        // season.
        getRootPart().add(oceanLifePart)

        birds = Bird(300f, "birds", "life")
        birds.setHorizontalOffset(-100f)
        birds.type = "seagull"
        birds.setVectorHeight(0f)
        getRootPart().add(birds)

        // The reflection is attached to the landscape in onContentCreated and handed to the water
        // layer in createContent.
        reflection = LandscapeReflection(context)
    }

    override fun prepareShot(shotId: String, callback: Runnable) {
        oceanLifePart.clear()
        oceanLifePart.spawnStartupVessels()
        callback.run()
    }

    override fun prepareTrack(trackId: String) {
        oceanLifePart.clear()
        oceanLifePart.onTrackStart(trackId)
    }

    override fun createContent() {
        val info = requireNotNull(getLandscapeInfo())
        val custom = info.customJson
        // These read the same keys with the same defaults as applyLandscapeSettings.
        val sand = JsonHelper.getBooleanOr(custom, "sand", true)
        val ice = JsonHelper.getBooleanOr(custom, "ice", false)
        val container = getRootPart().container
        waterLayer.apply {
            reflection = this@OceanLandscape.reflection
            x = 0f
            y = 0f
            setSize(viewWidth().toFloat(), viewHeight().toFloat())

            val renderer = this@OceanLandscape.context.renderer
            // This is false only on Android with an OS version below 24, so version 23 turns off
            // global foam, foam shadow and the interactive mode.
            val sssEnabled = !(Platform.getOsName() == "android" && Platform.getOsVersion() < 24)
            setSssEnabled(sssEnabled)
            setBeachEnabled(sand)
            setDeepWater(false)
            setFoamLocal(true)
            setFoamGlobal(sssEnabled)
            setFoamShadow(sssEnabled)
            // Interactive mode needs both a high-performance renderer and sss.
            setInteractive2(renderer.isHighPerformance() && sssEnabled)
            setIceEnabled(ice)

            // Index 0 puts the water before every other child of the root container.
            container.addChildAt(this, 0)
        }
    }

    override fun onSeasonChange() {
        updateOceanLife()
    }

    override fun doLoad(parent: CompositeTask) {
        val preloadTask = CompositeTask().apply {
            name = "OceanLandscape.preloadTask"
        }
        val context = this.context

        // The water data and the sound are loaded on the worker thread
        val mainTask = ThreadedTask(getWorkerThread(), object : TaskBuilder {
            override fun build(): Task2 {
                val oceanTask = CompositeTask().apply {
                    name = "Ocean.main"
                }


                val soundTask = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000L)
                // On failure the callback leaves soundFile as it was.
                soundTask.setOnFinishCallbackFun {
                    val out = it.task as AppdataFileDownloadTask
                    if (out.isSuccess) {
                        soundFile = out.resultFile
                    }
                }
                oceanTask.add(soundTask)
                return oceanTask
            }
        })
        // When the threaded task starts, it is also registered with the landscape through addTask.
        mainTask.onStartSignal.add {
            addTask(mainTask)
        }
        preloadTask.add(mainTask)
        preloadTask.add(WaterLoadTask(waterLayer))
        // The water load and the threaded download are grouped, wrapped with 2000 and added to the
        // parent's load.
        parent.add(WrapperTask(2000, preloadTask))
    }

    override fun onInfoChange(delta: LandscapeInfoDelta) {
        applyLandscapeSettings()
        updateOceanLife()
    }

    companion object
}
