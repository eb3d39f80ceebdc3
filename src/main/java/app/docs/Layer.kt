package app.docs

/**
 * Access to the folder where the user's landscapes are stored.
 */
interface Layer {
    /**
     * Whether the results of a storage permission request grant the access.
     */
    fun isGranted(grantResults: IntArray): Boolean

    /**
     * Whether the access is already given.
     */
    fun isAllowed(): Boolean
}
