package androidutil

import android.widget.Toast

/**
 * Toast helpers for the view models' messages.
 */
object ToastUtils {
    /**
     * A long message shows as [Toast.LENGTH_LONG], any other as [Toast.LENGTH_SHORT].
     */
    fun toToastLength(long: Boolean): Int = if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
