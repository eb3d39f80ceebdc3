package utils

import android.content.Context
import android.os.Build

/**
 * Whether the screen is laid out under the system bars and so takes their insets itself (from
 * Android 10, as the photo editor's preview does).
 */
object EdgeToEdge {
    @JvmStatic
    fun isSupported(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
