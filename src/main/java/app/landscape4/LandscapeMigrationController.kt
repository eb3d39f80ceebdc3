/*
 * Runs one MoveLandscapesToPermittedStorageTask at a time and shows progress through a callback
 * while it runs. On finish it stores the task's moved files in migratedLandscapes, clears the task
 * and calls onMigrationFinished, while cancelMigration detaches and cancels a running task.
 */
package app.landscape4

import app.core2.logInfo
import app.landscape.migrate.MoveLandscapesToPermittedStorageTask
import app.landscape.migrate.MoveLandscapesToPermittedStorageTask.MovedFile
import app.util2.MiscHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LandscapeMigrationController {
  lateinit var onMigrationFinished: (() -> Unit)
  lateinit var onProgressVisibilityChanged: ((Boolean) -> Unit)
  private var migrationTask: MoveLandscapesToPermittedStorageTask? = null
  /**
   * Empty until a migration finishes, then replaced as a whole by the task's result.
   */
  var migratedLandscapes: Map<String, MovedFile> = HashMap()

  fun cancelMigration() {
    val task = migrationTask
    if (task != null) {
      // Listeners are removed and the task is cancelled, so migratedLandscapes keeps its earlier
      // contents.
      task.onFinishSignal.clear2()
      task.cancel()
      migrationTask = null
    }
  }

  fun startMigration() {
    logInfo("LandscapeMigrationController: migrateToStorage")
    // Starting while a migration is in progress throws IllegalStateException.
    check(migrationTask == null) { "myTask is NOT null" }
    MiscHelper.flushCache()
    onProgressVisibilityChanged(true)
    val task = MoveLandscapesToPermittedStorageTask()
    task.onFinishSignal.addOnceListener(object : EventListener<Event> {
      override fun onEvent(event: Event) {
        onProgressVisibilityChanged(false)
        migratedLandscapes = task.getMovedFiles()
        migrationTask = null
        onMigrationFinished()
      }
    })
    // Stored before start so that cancelMigration can reach a running task.
    migrationTask = task
    task.start()
  }
}
