/*
 * Builds a JPEG thumbnail file from the "photo.jpg" entry of a landscape zip. createThumbnail
 * stores the size and source uri in fields, which preparePhoto reads, and returns an existing file
 * without decoding. For a content uri, preparePhoto streams the zip and copies the entry to a temp
 * file. For any other uri it opens the path as a ZipFile. Both decode paths read the bounds first
 * and choose a power-of-two sample size. They then decode, crop to the requested size, and rotate
 * by the EXIF orientation. createThumbnail adds the manifest view rotation, writes the JPEG and
 * recycles the photo.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import app.bitmap.GlPixelReader
import log.Logger
import core.AppHolder
import app.sharing.UriInputStreamOpener
import app.util3.ExifOrientationReader
import app.util3.ScreenSize
import app.util3.Utils
import app.util4.IoUtils
import app.core2.CrashReporter
import photo.FenneRenHelper
import photo.stream.FileStreamProvider
import photo.stream.StreamProvider
import photo.stream.ZipUriStreamProvider
import rs.lib.mp.file.StreamTextReader
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class LandscapeThumbnailHelper() {
    private val context: Context = AppHolder.getInstance().getContext()
    private val storage = FenneRenHelper(context)
    private var width = 0
    private var height = 0
    /**
     * Holds the decoded photo between preparePhoto and the JPEG write; recyclePhotoBitmap frees it
     * on every exit after decoding.
     */
    private var photo: Bitmap? = null
    private var sourceUri: Uri? =  null

    companion object ZipPhotoDecoder {
        // Rewinds the stream to its mark, or reopens the zip entry when that is not possible
        private fun reopenStream(stream: InputStream, file: ZipFile, entry: ZipEntry): InputStream {
            var s = stream
            try {
                // Reset only works while no more than the mark limit has been read since mark.
                // After a full decode it usually throws, and a fresh entry stream that starts at
                // byte 0 is used instead.
                s.reset()
            } catch (ioe: IOException) {
                IoUtils.closeQuietly(s)
                s = file.getInputStream(entry)
            }
            return s
        }

        /**
         * Returns null when decoding yields no bitmap, and turns OutOfMemoryError into IOException
         * so callers handle one error type. For example, a 4000x3000 photo on a 1080x1920 screen
         * gives 4000 / 1080 = 3.70, floored to 3, then sample size 4, so the decode is 1000x750.
         */
        fun decodeThumbnail(zipFile: ZipFile, zipEntry: ZipEntry, width: Int, height: Int): Bitmap? {

            var stream = zipFile.getInputStream(zipEntry)

            val options = BitmapFactory.Options()
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true
            var stream2 = stream
            // BufferedInputStream supplies mark/reset when the zip stream lacks it; the mark keeps
            // up to 1048576 bytes (1 MiB) for rewinding.
            val needReset = !stream2.markSupported()
            if (needReset) {
                stream2 = BufferedInputStream(stream2)
            }
            stream2.mark(1048576)
            BitmapFactory.decodeStream(stream2, null, options)

            val screenSize = ScreenSize.getSize(AppHolder.getInstance().getContext())
            val screenWidth = screenSize[0]
            val screenHeight = screenSize[1]
            val preferredWidth = options.outWidth
            val preferredHeight = options.outHeight

            val preferredSize = Math.max(preferredWidth, preferredHeight).toFloat()
            val screenSize2 = Math.min(screenWidth, screenHeight)
            val ratio = preferredSize / screenSize2

            val floor = Math.floor(ratio.toDouble())
            val round = Math.round(floor).toInt()
            val sampleSize = calculateSampleSize(round)

            val options2 = BitmapFactory.Options()
            options2.inSampleSize = sampleSize

            // Rewinds, or reopens, so the full decode starts at the beginning of the entry.
            stream2 = reopenStream(stream2, zipFile, zipEntry)

            val bitmap = try {
                BitmapFactory.decodeStream(stream2, null, options2)
            } catch (e: OutOfMemoryError) {
                throw IOException("Unable decode image")
            }

            if (bitmap != null) {
                // EXIF is read from a stream back at the start of the entry. After a large decode
                // this is normally a freshly opened stream.
                val stream3 = reopenStream(stream2, zipFile, zipEntry)

                val orientation = ExifOrientationReader.readOrientation(stream3)

                // Width and height swap for photos turned by 90 or 270 degrees
                val degrees = orientation / 90
                var thumbWidth = width
                var thumbHeight = height
                // For example, orientation 90 gives degrees 1, which is odd, so a 200x100 request
                // is cropped as 100x200 and becomes 200x100 after rotation.
                if (degrees % 2 != 0) {
                    thumbWidth = height
                    thumbHeight = width
                }

                // extractThumbnail scales and center-crops to exactly thumbWidth by thumbHeight;
                // the sampled source is recycled right after.
                val thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight)
                bitmap.recycle()

                Utils.failIfFalse(!thumb.isRecycled, "thumb is recycled!")
                // A recycled result is reported, logged and replaced by null rather than returned
                // as a bitmap that cannot be drawn.
                if (thumb.isRecycled) {
                    Logger.severe("thumb is recycled!")
                    return null
                }

                // Closes the EXIF stream. If it cannot be reset, reopenStream closes it, and the
                // new stream it opens is closed here.
                IoUtils.closeQuietly(reopenStream(stream3, zipFile, zipEntry))
                return GlPixelReader.rotateBitmap(thumb, orientation)
            } else {
                return null
            }
        }


        // Smallest power of two that is not below the given value
        fun calculateSampleSize(value: Int): Int {
            // Smallest power of two not below value. For example, 3 gives log2 1.58, ceil 2, so 4.
            // Then 5 gives 8, and 1 gives 1. Zero or negative input gives 1, so no downsampling.
            if (value <= 0) {
                return 1
            } else {
                return Math.pow(2.0, Math.ceil(Math.log(value.toDouble()) / Math.log(2.0))).toInt()
            }
        }
    }

    /**
     * Returns the existing file untouched if thumbnailPath already exists. Returns null when no
     * photo.jpg decodes or the write fails.
     */
    fun createThumbnail(uri: Uri, landscapeInfo: LandscapeInfo, width: Int, height: Int, thumbnailPath: String): File? {
        this.width = width
        this.height = height
        sourceUri = uri
        val thumbnailFile = File(thumbnailPath)
        // A path without a parent directory throws here before anything is decoded.
        val dir = thumbnailFile.parentFile ?: throw IllegalStateException("Required value was null.")
        dir.mkdirs()
        if (thumbnailFile.exists()) {
            return thumbnailFile
        }
        preparePhoto()
        // preparePhoto's boolean is not used; a null photo covers a missing entry, a failed decode
        // and an IOException alike.
        var photo2 = photo ?: return null

        val manifest = landscapeInfo.manifest
        val view = manifest.defaultView

        // The manifest view rotation is applied on top of the EXIF rotation. For example, 90 turns
        // a 200x100 bitmap into 100x200, and the unrotated bitmap is recycled.
        if (view.rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(view.rotation.toFloat())
            val rotated = Bitmap.createBitmap(photo2, 0, 0, photo2.width, photo2.height, matrix, false)
            photo2.recycle()
            photo2 = rotated
        }
        try {
            FileOutputStream(thumbnailFile).use { outputStream ->
                // JPEG at quality 80; on a write error the partial file is removed and null returned.
                photo2.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                outputStream.flush()
            }
        } catch (e: IOException) {
            Logger.error("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
            thumbnailFile.delete()
            recyclePhotoBitmap()
            return null
        }

        // Recycled on success as well, so this instance keeps no pixels after returning.
        recyclePhotoBitmap()
        return thumbnailFile
    }

    private fun preparePhoto(): Boolean {
        // createThumbnail must set sourceUri before this runs.
        val uri = sourceUri ?: throw IllegalStateException("Required value was null.")
        // ZipFile needs a file path, so a content uri is read with ZipInputStream. That stream
        // only moves forward, while decodeBitmap opens its source three times. So the entry is
        // re-read by name through ZipUriStreamProvider, copied to a temp file, and decoded from
        // there.
        if (uri.scheme == "content") {
            var stream: ZipInputStream? = null
            try {
                var stream2 = UriInputStreamOpener.helper.openInputStream(context, uri) ?: return false
                stream = ZipInputStream(stream2)
                while (true) {
                    val entry = stream.nextEntry
                    if (entry != null) {
                        val name = entry.getName()
                        if (name == "photo.jpg") {
                            val photoProvider = ZipUriStreamProvider(context, uri, "photo.jpg")
                            val prefix = Integer.toHexString(uri.hashCode())
                            val tempPhotoFile = writeTempFile(photoProvider, prefix)
                            val provider = FileStreamProvider(tempPhotoFile)
                            photo = decodeBitmap(provider, width, height)
                            tempPhotoFile.delete()
                        }

                        // Stops at the first photo.jpg that decodes; if its decode returns null,
                        // scanning continues through the remaining entries.
                        if (photo != null) {
                            break
                        }
                    } else {
                        break
                    }
                }
                // Returns true even when no photo.jpg was found, leaving photo null.
                return true
            } catch (ioe: IOException) {
                ioe.printStackTrace()
                // An IOException, including an OutOfMemoryError converted by a decode step, drops
                // any partial photo and returns false.
                recyclePhotoBitmap()
                return false
            } finally {
                IoUtils.closeQuietly(stream)
            }
        }

        var zipFile: ZipFile? = null
        try {
            val path = uri.toString()
            // Strips the file scheme and decodes the path so ZipFile gets a plain path.
            val zipPath = Uri.decode(path.replace("file://", ""))
            zipFile = ZipFile(zipPath)
            val entries = zipFile.entries()
            while (true) {
                if (entries.hasMoreElements()) {
                    val entry2 = entries.nextElement()
                    if (entry2.getName().equals("photo.jpg")) {
                        val bitmap = decodeThumbnail(zipFile, entry2, width, height)
                        photo = bitmap
                    }

                    if (photo != null) {
                        break
                    }
                } else {
                    break
                }
            }
            return true
        } catch (ioe2: IOException) {
            ioe2.printStackTrace()
            recyclePhotoBitmap()
            return false
        } finally {
            IoUtils.closeQuietly(zipFile)
        }
    }

    private fun recyclePhotoBitmap() {
        photo?.recycle()
        photo = null
    }

    private fun writeTempFile(photoProvider: ZipUriStreamProvider, prefix: String?): File {
        // createTempFile already creates the file, so it is normally deleted here and recreated by
        // FileOutputStream; only a delete that fails throws.
        val photoFile = File.createTempFile(prefix, "_photo.tmp", context.cacheDir)
        if (photoFile.exists() && !photoFile.delete()) {
            throw IOException("Failed to delete temp file " + photoFile.absolutePath)
        } else {
            val photoOutput: OutputStream = FileOutputStream(photoFile)
            val input = photoProvider.openStream()
            if (input != null) {
                try {
                    StreamTextReader.copyStream(input, photoOutput)
                    photoOutput.close()
                    input.close()
                } finally {
                    IoUtils.closeQuietly(photoOutput)
                    IoUtils.closeQuietly(input)
                }
                // The caller deletes the file right after decoding; deleteOnExit covers the case
                // where that step is skipped by an exception.
                photoFile.deleteOnExit()
                return photoFile
            } else {
                throw IllegalStateException("Required value was null.")
            }
        }
    }

    /**
     * Calls openStream three times, for the bounds, the pixels and the EXIF orientation, so each
     * call must return a new stream from the first byte. The sample size and crop follow the same
     * rules as decodeThumbnail.
     */
    fun decodeBitmap(streamProvider: StreamProvider, width: Int, height: Int): Bitmap? {
        var stream = streamProvider.openStream() ?: throw IllegalStateException("Required value was null.")
        var bitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        val needReset = !stream.markSupported()
        var stream2 = stream
        if (needReset) {
            stream2 = BufferedInputStream(stream2)
        }
        stream2.mark(1048576)
        BitmapFactory.decodeStream(stream2, null, options)
        IoUtils.closeQuietly(stream2)

        val screenSize = ScreenSize.getSize(AppHolder.getInstance().getContext())
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]

        val preferredWidth = options.outWidth
        val preferredHeight = options.outHeight
        val preferredSize = Math.max(preferredWidth, preferredHeight).toFloat()
        val ratio = preferredSize / Math.min(screenWidth, screenHeight)
        val floor = Math.floor(ratio.toDouble())
        val round = Math.round(floor).toInt()
        val preferredSampleSize = calculateSampleSize(round)

        val options2 = BitmapFactory.Options()
        options2.inSampleSize = preferredSampleSize

        val stream3 = streamProvider.openStream()
        try {
            bitmap = BitmapFactory.decodeStream(stream3, null, options2)
            IoUtils.closeQuietly(stream3)
        } catch (e: OutOfMemoryError) {
            bitmap?.recycle()
            throw IOException("Unable decode image")
        }

        if (bitmap != null) {
            val stream4 = streamProvider.openStream()
            var orientation: Int
            try {
                orientation = ExifOrientationReader.readOrientation(stream4)
            } catch (e2: RuntimeException) {
                IoUtils.closeQuietly(stream4)
                CrashReporter.report(e2)
                throw IOException("Error getting exif attributes", e2)
            }

            // Width and height swap for photos turned by 90 or 270 degrees
            val degrees = orientation / 90
            var thumbWidth = width
            var thumbHeight = height
            if (degrees % 2 != 0) {
                thumbWidth = height
                thumbHeight = width
            }

            // Crops with the possibly swapped size and recycles the full decode. The thumbnail is
            // then rotated upright by the EXIF angle.
            val thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight)
            bitmap.recycle()
            Utils.failIfFalse(!thumb.isRecycled, "thumb is recycled!")
            if (thumb.isRecycled) {
                Logger.severe("thumb is recycled!")
                bitmap = null
                return bitmap
            }

            IoUtils.closeQuietly(stream4)
            return GlPixelReader.rotateBitmap(thumb, orientation)
        } else {
            return null
        }
    }
}
