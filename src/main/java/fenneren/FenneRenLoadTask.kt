/*
 * Runs on the UI thread and creates a FenneRen for the URL. It initializes the landscape with a
 * temporary info whose default view asks for sky at a density-scaled size. The landscape's load
 * task is added as a non-progressable child.
 */
package fenneren

import landscape.LandscapeContext
import platform.Platform
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * Creates a FenneRen with a placeholder info and runs its load as a child task.
 */
class FenneRenLoadTask(context: LandscapeContext, private val url: String): LandscapeTask(context, url) {

    init {
        context.threadController.assertUiThread()
        name = "FenneRenLoadTask, uri:" + url
    }

    private fun createDefaultLandscapeInfo(): LandscapeInfo {
        val density = Platform.getDensity()
        val info = LandscapeInfo(url)
        // Example: at density 2 the view is 2048 by 1536.
        val cameraWidth = (1024 * density).toInt()
        val cameraHeight = (768 * density).toInt()
        val m = LandscapeManifest()
        val view = m.defaultView
        view.wantSky = true
        view.width = cameraWidth
        view.height = cameraHeight
        info.manifest = m
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // A cancelled load disposes the landscape it created, so no half-loaded landscape is left.
        if (isCancelled) {
            landscape().dispose()
        }
    }

    override fun doInit() {
        super.doInit()

        val landscape = FenneRen(url)
        val info = createDefaultLandscapeInfo()
        landscape.initialize(this.context, info)
        var task = landscape.createLoadTask()
        task.progressable = false
        add(task, false)
        this.setLandscape(landscape)
    }
}
