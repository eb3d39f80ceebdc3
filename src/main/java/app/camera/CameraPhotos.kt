/*
 * Produces a URI that a camera app can write a new JPEG photo to. Below API level 24 it returns a
 * file URI in the shared Pictures directory; from 24 on it asks StreamTextReader for a temp file
 * and wraps it in a FileProvider content URI under the app's authority, returning null if no file
 * was made.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.state2.AppServices
import rs.lib.mp.file.StreamTextReader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraPhotos {
    @JvmStatic
    fun createPhotoUri(context: Context): Uri? {
        if (Build.VERSION.SDK_INT < 24) {
            val dir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            return Uri.fromFile(File(dir, createFileName() + ".jpg"))
        }
        val file: File = createFile(context) ?: return null
        return FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, file)
    }

    private fun createFileName(): String {
        // Locale.US keeps the digits ASCII on any device locale; two photos made within the same
        // second get the same name.
        val supportedFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val time: String = supportedFormat.format(Date())
        return "camera_landscape_" + time
    }

    private fun createFile(context: Context): File? {
        val fileName: String = createFileName()
        return StreamTextReader.createCameraTempFile(context, fileName, ".jpg")
    }
}
