/*
 * Turns a photo from a stream into JPEG bytes no larger than maxSize on the longest side, turned
 * upright by its EXIF orientation. Bounds are decoded first to pick a subsampling factor. An exact
 * scale follows if subsampling left the image too large, and then the bitmap is rotated and
 * compressed at quality 70. photoBytes stays null if opening the stream throws, if decoding or
 * scaling returns null, or if compression fails.
 */
package app.obrorio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import photo.FenneRenHelper
import app.core2.getTaskScheduler
import app.core2.logException
import log.Logger
import core.AppHolder
import rs.lib.mp.task.CoroutineTask
import app.util3.ExifOrientationReader
import photo.stream.StreamProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.roundToInt

class PreparePhotoTask(private val imageStreamProvider: StreamProvider, private val maxSize: Int) :
    CoroutineTask(getTaskScheduler()) {
    var photoBytes: ByteArray? = null
        private set
    private val context: Context = AppHolder.holder.app().context

    override fun doRun() {
        val stream = try {
            imageStreamProvider.openStream()
        } catch (e: Exception) {
            logException(e)
            return
        }
        checkNotNull(stream)
        val photoBytes = stream.use { it.readBytes() }

        val optionsBounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, optionsBounds)

        Logger.logInfo("PreparePhotoForInferenceTask", "run: source=" + optionsBounds.outWidth + "x" + optionsBounds.outHeight + ", maxSize=" + maxSize)

        // Scale is the longest side divided by maxSize, so 4000x3000 with maxSize 1000 gives 4.0;
        // an image already within maxSize gets 1 and is decoded as is.
        val scale = if(optionsBounds.outWidth > maxSize || optionsBounds.outHeight > maxSize) {
            optionsBounds.outWidth.coerceAtLeast(optionsBounds.outHeight) / maxSize.toFloat()
        }
        else {
            1f
        }

        var scaledBitmap = if (scale > 1) {
            optionsBounds.inJustDecodeBounds = false
            // The bounds options are reused for the real decode; the scale is floored first, so
            // 4.0 and 4.7 both ask for factor 4.
            optionsBounds.inSampleSize = FenneRenHelper.sampleSizeFor(floor(scale).roundToInt(), false)

            val bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, optionsBounds) ?: return

            if(bitmap.width > maxSize || bitmap.height > maxSize) {
                // Exact fit after subsampling: a 2000x1500 decode with maxSize 1000 gives
                // createScale 0.5 and a 1000x750 result.
                var createScale = maxSize.toFloat() / bitmap.width.coerceAtLeast(bitmap.height)

                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * createScale).roundToInt(), (bitmap.height * createScale).roundToInt(), false)
                        ?: run {
                            bitmap.recycle()
                            return
                        }

                bitmap.recycle()
                scaledBitmap
            }
            else {
                bitmap
            }
        } else {
            BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, BitmapFactory.Options())
        }

        if (scaledBitmap == null) {
            return
        }

        // Orientation is read from the original bytes because the decoded bitmap carries no EXIF
        // data.
        val i = ByteArrayInputStream(photoBytes)
        val rotation = ExifOrientationReader.readOrientation(i)

        i.close()

        Logger.logInfo("PreparePhotoForInferenceTask", "run: rotation=$rotation")

        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())

            val oldImage = scaledBitmap

            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, false)

            // Each intermediate bitmap is recycled as soon as its replacement exists.
            oldImage.recycle()
        }

        val limitStream = ByteArrayOutputStream()
        val compressed = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, limitStream)

        if (compressed) {
            Logger.logInfo("PreparePhotoForInferenceTask", "run: result " + scaledBitmap.width + "x" + scaledBitmap.height)
            this.photoBytes = limitStream.toByteArray()
        }
        // The result bytes are a separate array, so the bitmap is recycled whether compression
        // succeeded or not.
        scaledBitmap.recycle()
    }
}
