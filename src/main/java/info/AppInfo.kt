/*
 * Reads the app's own version code from the package manager, taking the long code on API 28 and up
 * and the int code below it; any exception gives -1.
 */
package info

import android.os.Build
import app.core2.AppContext

class AppInfo {
    companion object {
        /**
         * The installed version code, -1 when unknown.
         */
        fun getVersionCode(): Long {
            return try {
                val context = AppContext.context
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
            } catch (e: Exception) {
                -1
            }
        }
    }
}
