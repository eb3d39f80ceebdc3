package app.activity2

/**
 * Reads the outcome of a permission request.
 */
abstract class PermissionHandler {
    abstract fun isRationaleNeeded(): Boolean

    abstract fun hasGrantResults(grantResults: IntArray): Boolean
}
