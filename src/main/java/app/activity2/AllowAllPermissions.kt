/*
 * Grants everything: every permission check succeeds, no rationale is requested, and the handler
 * accepts any grant array, even an empty one.
 */
package app.activity2

class AllowAllPermissions : PermissionManager() {
    /**
     * A new delegate is built on each read.
     */
    override val permissionHandler: PermissionHandler
        get() = AllowAllDelegate()

    override fun hasPermission(permission: PermissionKind): Boolean {

        return true
    }

    override fun shouldShowRationale(permission: PermissionKind): Boolean {
        return false
    }

    class AllowAllDelegate : PermissionHandler() {
        override fun isRationaleNeeded(): Boolean = true

        override fun hasGrantResults(grantResults: IntArray): Boolean {
            return true
        }
    }
}
