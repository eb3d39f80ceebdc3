/*
 * Base class of the savers: it holds the PhotoData being saved, the context and the storage
 * helper, and builds the landscape zip that both subclasses write. A subclass's save opens an
 * output stream and calls writeToZip with a provider for the photo bytes. It then puts the result
 * in place, calls deleteOutput and sets saved. Reads and changes of landscapeInfo and its manifest
 * go through onInfoThread, so they happen on the thread that owns them.
 */
package app.photosave

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.AppHolder
import app.core2.CrashReporter
import app.util4.IoUtils
import log.Logger.i
import photo.PhotoData
import photo.FenneRenHelper
import photo.stream.StreamProvider
import rs.lib.mp.file.StreamTextReader
import app.util3.Utils
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Base class for file saving classes
 */
abstract class PhotoSaver(
    val photoData: PhotoData,
    val logTag: String,
    protected val name: String?
) {
    protected val context = AppHolder.app().context
    protected val storageHelper by lazy { FenneRenHelper(context) }

    /**
     * Throws IllegalStateException on first use if photoData carries no landscape info; the
     * subclasses' try blocks catch it.
     */
    protected val landscapeInfo: LandscapeInfo by lazy { checkNotNull(photoData.landscapeInfo) }

    /**
     * The landscape info and its manifest are bound to their thread (the main looper); a save
     * running on a coroutine thread reads and changes them there.
     */
    protected fun <T> onInfoThread(f: () -> T): T =
        if (landscapeInfo.threadController.isCurrentThread()) f() else runBlocking(Dispatchers.Main) { f() }

    /**
     * Set by the subclasses only at the end of a successful save.
     */
    @JvmField
    var saved = false
    /**
     * When true, deleteOutput removes the source at sourceUri after a successful save.
     */
    var shouldDelete = false

    abstract fun save(): String?

    protected fun createMaskBitmap(): Bitmap {
        val opts = BitmapFactory.Options()
        opts.inMutable = true

        val photoBitmap = checkNotNull(photoData.photoBitmap)
        // Fallback mask for writeToZip when photoData has no mask bitmap. It has the photo's size,
        // and every pixel is cleared to 0, which is fully transparent.
        val bitmap = Bitmap.createBitmap(photoBitmap.width, photoBitmap.height, Bitmap.Config.ARGB_8888) ?: throw Error("Failed to allocate buffer")
        bitmap.eraseColor(0)
        return bitmap
    }

    protected fun deleteOutput(): Boolean {
        if(!shouldDelete) return false
        // The scheme picks how the source is deleted. A file uri deletes the path directly. A
        // content uri goes through the ContentResolver and counts as deleted when at least one row
        // was removed. Any other scheme returns false.
        val uri = checkNotNull(photoData.sourceUri)
        val scheme = uri.scheme ?: ""
        if(scheme.startsWith(ContentResolver.SCHEME_FILE)) {
            return File(uri.path?:"").delete()
        }
        else if(scheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
            val deleted = context.contentResolver.delete(uri, null, null)
            if(deleted > 0) return true
        }
        return false
    }

    @Throws(IOException::class)
    protected fun writeToZip(fileOutputStream: OutputStream, photoBitmapStreamProvider: StreamProvider) {
        i(logTag, "writeToZip")
        // The archive holds three entries in this order: landscape.ywlj with the serialized
        // manifest, then photo.jpg, then mask.png.
        val outputStream = ZipOutputStream(BufferedOutputStream(fileOutputStream))

        try {
            // The level applies to DEFLATED entries, so the manifest entry is written uncompressed
            // as well; the two image entries are STORED.
            outputStream.setLevel(Deflater.NO_COMPRESSION)

            // landscape manifest
            outputStream.putNextEntry(ZipEntry("landscape.ywlj"))
            val landscapeManifestString = onInfoThread { landscapeInfo.manifest.serializeToString() }
            StreamTextReader.writeText(outputStream, landscapeManifestString)
            outputStream.flush()


            // photo
            val crc = CRC32()
            val blobEntry = ZipEntry("photo.jpg")
            blobEntry.method = ZipEntry.STORED
            i(logTag, "writeToZip: writing photo blob entry ...")
            // A STORED entry needs its size, compressed size and CRC set before putNextEntry, or
            // ZipOutputStream throws. The helper fills them from the same provider it then writes
            // from.
            storageHelper.configurePhotoBlobZipEntry(photoBitmapStreamProvider, blobEntry)
            outputStream.putNextEntry(blobEntry)
            storageHelper.writePhotoBlob(outputStream, photoBitmapStreamProvider)

            // mask
            val maskEntry = ZipEntry("mask.png")
            maskEntry.method = ZipEntry.STORED

            val maskBitmap = photoData.maskBitmap ?: createMaskBitmap()
            maskBitmap.setHasAlpha(true)
            val byteArrayOutputStream = ByteArrayOutputStream()
            val ok = maskBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            i(logTag, "writeToZip: mask compressed=%b", ok)
            byteArrayOutputStream.flush()

            Utils.failIfFalse(ok, "Mask compressing FAILED")
            if(!ok) {
                CrashReporter.recordException(IllegalStateException("Failed to compress mask bitmap"))
                throw IOException("Failed to compress mask bitmap")
            }

            // Only a mask made by createMaskBitmap is recycled; the bitmap owned by photoData
            // stays usable.
            if (maskBitmap != photoData.maskBitmap) {
                maskBitmap.recycle() // dispose temporary object
            }

            // For a STORED entry both sizes equal the PNG length, and the CRC covers the same
            // bytes. For example, 2,048 PNG bytes give size 2048 and compressedSize 2048.
            maskEntry.size = byteArrayOutputStream.size().toLong()
            maskEntry.compressedSize = byteArrayOutputStream.size().toLong()
            val maskEntryBytes = byteArrayOutputStream.toByteArray()
            crc.reset()
            crc.update(maskEntryBytes)
            maskEntry.crc = crc.value

            outputStream.putNextEntry(maskEntry)
            i(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", maskEntryBytes.size)
            outputStream.write(maskEntryBytes, 0, maskEntryBytes.size)
            outputStream.flush()

            outputStream.closeEntry()
        } finally {
            // The zip stream writes its central directory when it is closed, and the finally block
            // reaches this close even after a failed entry.
            IoUtils.closeQuietly(outputStream)
        }

        i(logTag, "writeToZip: finished")
    }

}
