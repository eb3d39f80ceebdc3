package app.window

import app.core2.Callback2
import app.core2.getWorkerThread
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location

/**
 * Switches a window's location to another one and opens that location's landscape in the window's
 * landscape host; it is done once both are there.
 */
class SelectLocationTask(
    private val location: Location,
    private val host: LandscapeHost,
    val locationId: String,
) : CompositeTask() {
    /**
     * The landscape to open instead of the location's own choice.
     */
    var requestedLandscapeId: String? = null

    override fun doInit() {
        val selection = ActionTask()
        selection.start()
        add(selection)
        // The landscape manager lives on the worker thread: the landscape id is found there, then
        // handed to the callback, which runs on the location's (GL) thread.
        getWorkerThread().post {
            val landscapeManager = YoModel.landscapeManager
            val landscapeId = requestedLandscapeId
                ?: landscapeManager.resolveLandscapeId(landscapeManager.findLandscapeIdForLocationId(locationId))
            location.mainSelect(locationId, Callback2 {
                if (isFinished()) return@Callback2
                if (host.getLandscape().getInfo()?.id != landscapeId) {
                    add(OpenLandscapeTask(host, landscapeId))
                }
                selection.done()
            })
        }
    }
}
