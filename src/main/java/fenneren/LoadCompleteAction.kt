/*
 * Callback for a finished water load that copies the loaded layer into the view, adds the layer
 * when it is non-null, and clears the view's pending water task.
 */
package fenneren

import rs.lib.mp.task.TaskEvent
import water.WaterLayer as Layer
import water.WaterLoadTask

internal class LoadCompleteAction(
    private val view: FenneRenView, private val loadTask: WaterLoadTask
) : Function1<TaskEvent, Unit> {
    fun onLoadComplete(it: TaskEvent) {
        view.waterLayer = loadTask.getLayer()
        val layer: Layer? = view.waterLayer
        if (layer != null) {
            view.addWaterLayer(layer)
        }
        view.waterTask = null
    }

    override fun invoke(p1: TaskEvent) {
        onLoadComplete(p1)
    }
}
