package app.activity2

/**
 * Answers whether a kind of permission is held, and whether the user should be told why it is
 * needed before it is asked again.
 */
abstract class PermissionManager {
    abstract val permissionHandler: PermissionHandler

    abstract fun hasPermission(permission: PermissionKind): Boolean

    abstract fun shouldShowRationale(permission: PermissionKind): Boolean

    fun isGranted(permission: PermissionKind): Boolean = hasPermission(permission)
}
