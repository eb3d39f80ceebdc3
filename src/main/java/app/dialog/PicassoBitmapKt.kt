/*
 * Loads a Picasso request synchronously into a bitmap, logging any error and returning null.
 */
package app.dialog

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import log.Logger

fun RequestCreator.toBitmap(): Bitmap? {
    try {
        return get()
    } catch (t: Throwable) {
        Logger.error("Picasso get error: " + t)
        return null
    }

}
