package app.location.migration

import rs.lib.mp.task.CompositeTask

/**
 * Moves location data of an earlier version into the current form at start-up. The current data
 * form is the only one this version knows, so there is nothing to move.
 */
class LocationMigration {
    fun attach(task: CompositeTask) {
    }
}
