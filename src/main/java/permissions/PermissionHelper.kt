/*
 * Checks whether the app holds a permission, through PermissionUtils.
 */
package permissions

import android.content.Context
import app.util5.PermissionUtils

object PermissionHelper {
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean = PermissionUtils.hasPermission(context, permission)
}
