/*
 * Tells whether the app holds one permission, by comparing the compat check's result with
 * PERMISSION_GRANTED.
 */
package app.util5

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtils {
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
