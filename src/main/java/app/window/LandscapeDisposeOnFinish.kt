package app.window

import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask

/**
 * When a landscape load ends, the window forgets it and the task is disposed, on a later turn of
 * its thread: a cancelled load's children may have posted their progress to it already.
 */
class LandscapeDisposeOnFinish(private val task: OpenLandscapeTask, private val window: AppWindow) : Task2.OnFinishCallback {
    override fun onFinish(event: TaskEvent) {
        if (window.currentLandscape === task) {
            window.currentLandscape = null
        }
        task.threadController.post { task.dispose() }
    }
}
