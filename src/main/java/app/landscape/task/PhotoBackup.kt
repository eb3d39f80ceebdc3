package app.landscape.task

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Bitmaps of the photo being edited, kept in the app's cache folder as name.png.
 */
class PhotoBackup private constructor(private val dir: File) {

    /**
     * Null when no backup of that name exists or it can not be decoded.
     */
    fun loadBitmap(name: String): Bitmap? {
        val file = File(dir, "$name.png")
        if (!file.exists()) return null
        return BitmapFactory.decodeFile(file.path)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): PhotoBackup = PhotoBackup(File(context.cacheDir, "photo_backup"))
    }
}
