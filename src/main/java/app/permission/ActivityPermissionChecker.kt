/*
 * Answers permission queries for an Activity held through a weak reference. Each PermissionKind is
 * turned into a manifest name by ContextPermissionChecker.permissionName, and the handler is taken
 * from the delegate manager.
 */
package app.permission

import android.app.Activity
import app.activity2.PermissionHandler
import app.activity2.PermissionKind
import app.activity2.PermissionManager
import app.util4.DeviceUtils
import app.util5.PermissionUtils
import java.lang.ref.WeakReference

class ActivityPermissionChecker(activity: Activity, private val delegate: PermissionManager) : PermissionManager() {
    private val activityRef = WeakReference(activity)

    override val permissionHandler: PermissionHandler
        get() = delegate.permissionHandler

    /**
     * Throws IllegalStateException once the activity has been collected, so both queries below
     * fail in that case.
     */
    private val activity: Activity
       get() = checkNotNull(activityRef.get())

    override fun hasPermission(permission: PermissionKind): Boolean {
        return PermissionUtils.hasPermission(activity, ContextPermissionChecker.permissionName(permission))
    }

    override fun shouldShowRationale(permission: PermissionKind): Boolean {
        return DeviceUtils.isPermissionPermanentlyDenied(activity, ContextPermissionChecker.permissionName(permission))
    }


}
