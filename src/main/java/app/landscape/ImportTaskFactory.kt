/*
 * Builds the task that imports a landscape from a content URI; when loading ends, it opens the
 * imported landscape on the stage and later selects it in the main model. The loader is both the
 * returned task and the source of the finish signal. The listener reads the loader's landscapeId
 * and cancellation state, then hands the result to the fragment.
 */
package app.landscape

import android.net.Uri
import app.core2.logError
import app.core2.writeLog
import core.AppHolder
import landscape.ContentLandscapeLoader
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskFactory
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask

class ImportTaskFactory(
    private val uri: Uri,
    private val fragment: MainFragment
) : TaskFactory {

    override fun build(): Task {
        val loader = ContentLandscapeLoader(uri.toString())
        loader.onFinishSignal.addListener(ImportFinishListener(loader, fragment))
        return loader
    }

    private class ImportFinishListener(
        private val loader: ContentLandscapeLoader,
        private val fragment: MainFragment
    ) : EventListener<Event> {

        override fun onEvent(event: Event) {
            val landscapeId = loader.landscapeId
            // This check runs before the cancellation check, so a missing id is logged as an error
            // even for a cancelled load.
            if (landscapeId == null) {
                logError("landscape import error")
                return
            }
            if (loader.isCancelled) return
            if (fragment.isDisposed) return
            val importTask = fragment.importTask
            // Stops any import task the fragment still has running before switching landscapes.
            if (importTask != null && importTask.isRunning) {
                importTask.cancel()
            }
            writeLog("MainFragment", "importing landscape finished - $landscapeId")
            val task = OpenLandscapeTask(fragment.win.stage.renderer.landscapeContext.landscapeHost, landscapeId)
            fragment.importedLandscape = task
            task.reloading = false
            fragment.win.stage.landscapeController.switchTo(task, true)
            // Selection is posted to the dispatcher, so it runs after this handler and checks
            // disposal again.
            AppHolder.component.dispatcher.post(SelectLandscapeAction(fragment, landscapeId))
        }

        private class SelectLandscapeAction(
            private val fragment: MainFragment,
            private val landscapeId: String
        ) : Function0<Unit> {

            override fun invoke() {
                if (fragment.isDisposed) return
                fragment.win.landscapeManager.mainModel.mainSelectLandscape(landscapeId)
            }
        }
    }
}
