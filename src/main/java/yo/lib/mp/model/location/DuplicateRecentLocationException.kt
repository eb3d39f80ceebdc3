package yo.lib.mp.model.location

import app.core2.logException

/**
 * Thrown when a location is set as home while it is also among the recent locations.
 */
class DuplicateRecentLocationException(message: String) : IllegalStateException(message) {
    fun logException() {
        logException(this)
    }
}
