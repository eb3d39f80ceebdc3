package app.appupdate

/**
 * What the store says about an update of this app.
 */
interface UpdateInfo {
    fun updateAvailability(): Int
    fun installStatus(): Int
    fun isUpdateTypeAllowed(updateType: Int): Boolean
}
