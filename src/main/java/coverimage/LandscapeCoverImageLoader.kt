/*
 * Loads a landscape's cover bitmap by one of three routes, chosen from the landscape id. Remote
 * ids download "photo.jpg" and then load the local file through Picasso. Native ids build a cover
 * URI and load it through Picasso, sized to the screen. Other ids that carry landscapeInfo have
 * "photo.jpg" decoded from a zip, either on disk or behind a content URI; the image is
 * downsampled, rotated by its EXIF orientation, then rotated by the manifest's default view
 * rotation. Every route reports through the bitmap signal, and release() detaches listeners and
 * cancels the download and the coroutine scope.
 */
package coverimage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.bitmap.GlPixelReader
import app.core.AppDispatchers
import core.AppHolder
import app.core2.writeLog
import app.dialog.toBitmap
import app.event.LiveValue
import app.event.Signal
import app.image.LandscapeThumbnailHelper
import app.organizer.LandscapeViewItem
import app.sharing.UriInputStreamOpener
import app.util3.ExifOrientationReader
import app.util3.ScreenSize
import app.util4.IoUtils
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import photo.stream.StreamProvider
import photo.stream.ZipUriStreamProvider
import rs.lib.mp.event.toListener
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.StreamTextReader
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class LandscapeCoverImageLoader {

    /**
     * Dispatchers.Main, as the rightmost element, is the dispatcher, so code after each
     * withContext block (loading updates, signal dispatch) runs on the main thread.
     */
    private val scope = CoroutineScope(AppDispatchers.main + Dispatchers.Main)
    @JvmField
    val loading = LiveValue(false)
    @JvmField
    val bitmap = Signal<Bitmap?>()

    /**
     * Non-null only while a remote download is running; cleared when it finishes or on release().
     */
    private var downloadTask: CachedFileLoadTask? = null
    private val context = AppHolder.instance.context

    private fun startDownload(item: LandscapeViewItem) {
        // A second remote loadPhoto while a download is still pending throws IllegalStateException
        // here.
        check(downloadTask == null)
        val task = LandscapeServer.createFileDownloadTask(item.landscapeId, "photo.jpg")
        // Clears loading and the task reference before reporting, so a failed download dispatches
        // null with loading already false.
        task.onFinishSignal.add(toListener {
            loading.value = false
            downloadTask = null
            if (task.isSuccess) {
                loadPhotoIntoCard(checkNotNull(task.localUrl))
            } else {
                bitmap.dispatch(null)
            }
        })
        task.start()
        downloadTask = task
    }

    private fun loadRotatedBitmap(item: LandscapeViewItem): Bitmap? {
        var source = decodeLocalUri(item.landscapeId) ?: return null
        val rotation = item.landscapeInfo?.manifest?.defaultView?.rotation ?: 0
        if (rotation != 0) {
            val matrix = android.graphics.Matrix()
            matrix.setRotate(rotation.toFloat())
            // The rotated copy replaces the source, and the unrotated source is recycled to free
            // its pixels.
            val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, false)
            source.recycle()
            source = rotated
        }
        return source
    }

    private fun decodeLocalUri(uriString: String): Bitmap? {
        // The stream opened below only checks that the URI can be opened, returning null if not;
        // decoding reads "photo.jpg" through ZipUriStreamProvider.
        if (uriString.startsWith("content://")) {
            val uri = Uri.parse(uriString)
            val inputStream = UriInputStreamOpener.helper.getInputStreamOrNull(context, uri) ?: return null
            val inputStreamZip = ZipInputStream(inputStream)
            val bitmap = decodeStreamProvider(ZipUriStreamProvider(context, Uri.parse(uriString), "photo.jpg"))
            inputStreamZip.close()
            return bitmap
        }

        val path = Uri.decode(uriString.replace("file://", ""))
        if (!File(path).exists()) return null
        val zip = ZipFile(path)
        try {
            // Returns null when the entry is absent; the ZipFile is closed either way.
            val zipEntry = zip.getEntry("photo.jpg") ?: return null
            val bitmap = decodeZipEntry(zip, zipEntry)
            return bitmap
        } finally {
            zip.close()
        }
    }

    /**
     * reset() throws once more than the marked limit has been read, so the entry is then reopened
     * from its start instead.
     */
    private fun resetOrReopenStream(stream: InputStream, zipFile: ZipFile, zipEntry: ZipEntry): InputStream {
        try {
            stream.reset()
            return stream
        } catch (e: IOException) {
            IoUtils.close(stream)
            return zipFile.getInputStream(zipEntry)
        }
    }

    /**
     * After this the scope is cancelled, so later loadPhoto calls launch nothing and this instance
     * cannot be reused.
     */
    fun release() {
        bitmap.removeAll()
        downloadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            downloadTask = null
        }
        scope.cancel()
        // release live data
        loading.removeAll()

    }

    /**
     * Sets loading before choosing a route; each route clears it when its result is known.
     */
    fun loadPhoto(item: LandscapeViewItem) {
        writeLog("LandscapeCoverImageLoader", "loadPhoto: ${item.landscapeId}")
        loading.value = true
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            startDownload(item)
        } else if (LandscapeInfo.isNative(item.landscapeId)) {
            val metrics = context.resources.displayMetrics
            scope.launch {
                val url = getCoverUri(item)
                val bitmap = withContext(Dispatchers.IO) {
                    with(Picasso.get().load(Uri.parse(url))) {
                        // Picasso keeps the aspect ratio when one target side is 0, so only the
                        // screen's longer side is fixed, e.g. 2340 on a 1080x2340 portrait screen.
                        if (metrics.heightPixels > metrics.widthPixels) {
                            resize(0, metrics.heightPixels)
                        } else {
                            resize(metrics.widthPixels, 0)
                        }
                    }.toBitmap()
                }
                loading.value = false
                this@LandscapeCoverImageLoader.bitmap.dispatch(bitmap)
            }
        } else if (item.landscapeInfo != null) {
            scope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    loadRotatedBitmap(item)
                }
                loading.value = false
                this@LandscapeCoverImageLoader.bitmap.dispatch(bitmap)
            }
        }
    }

    /**
     * Decodes twice from one entry: a bounds-only pass, then the sampled decode, then an EXIF read
     * that needs the stream back at its start.
     */
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var stream = zipFile.getInputStream(zipEntry)
        // read the bounds first, then rewind the stream for the actual decode
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (!stream.markSupported()) {
            stream = BufferedInputStream(stream)
        }
        // Marks up to 1 MiB; if the bounds pass reads further, resetOrReopenStream falls back to a
        // fresh entry stream.
        stream.mark(1024 * 1024)
        BitmapFactory.decodeStream(stream, null, options)
        val (screenWidth, screenHeight) = ScreenSize.getScreenSize(AppHolder.instance.context)
        val (imageWidth, imageHeight) = options.outWidth to options.outHeight
        val decodeOptions = BitmapFactory.Options()
        // scale the longest image side down to the shortest screen side
        val scalingFactor = max(imageWidth, imageHeight).toDouble() / min(screenWidth, screenHeight)
        decodeOptions.inSampleSize = LandscapeThumbnailHelper.calculateSampleSize(floor(scalingFactor).roundToInt())

        stream = resetOrReopenStream(stream, zipFile, zipEntry)
        val bitmap = try {
            BitmapFactory.decodeStream(stream, null, decodeOptions)
        } catch (e: OutOfMemoryError) {
            IoUtils.close(stream)
            throw IOException("Unable decode image")
        }
        if (bitmap == null) {
            IoUtils.close(stream)
            return null
        }
        // fix orientation, it requires original stream, reset it again
        stream = resetOrReopenStream(stream, zipFile, zipEntry)
        val orientation = ExifOrientationReader.readOrientation(stream)
        IoUtils.close(stream)
        return GlPixelReader.rotateBitmap(bitmap, orientation)
    }

    fun decodeStreamProvider(streamProvider: StreamProvider): Bitmap? {
        // Reads the whole stream into memory, so the bytes can be decoded twice and scanned for
        // EXIF without rewinding.
        val inputStream = checkNotNull(streamProvider.openStream())
        val imageData = StreamTextReader.readAllBytes(inputStream)
        val options = BitmapFactory.Options()
        options.apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)
        val (screenWidth, screenHeight) = ScreenSize.getScreenSize(AppHolder.instance.context)
        val (imageWidth, imageHeight) = options.outWidth to options.outHeight
        val decodeOptions = BitmapFactory.Options()
        // scale the longest image side down to the shortest screen side
        val sampleSize = floor(max(imageWidth, imageHeight).toDouble() / min(screenWidth, screenHeight))
            .roundToInt()
        decodeOptions.inSampleSize = LandscapeThumbnailHelper.calculateSampleSize(sampleSize)

        val bitmap = try {
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, decodeOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) return null
        // The EXIF orientation is read from a fresh stream over the same bytes.
        val orientation = ExifOrientationReader.readOrientation(ByteArrayInputStream(imageData))
        return GlPixelReader.rotateBitmap(bitmap, orientation)
    }

    private fun loadPhotoIntoCard(url: String) {
        // Called on the main thread from the download listener; loading was already cleared there.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                Picasso.get().load(url).toBitmap()
            }
            this@LandscapeCoverImageLoader.bitmap.dispatch(bitmap)
        }
    }

    companion object {

        /**
         * Maps the full landscape id to its short id and builds the server's cover download URI
         * from it.
         */
        fun getCoverUri(item: LandscapeViewItem): String {
            val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
            return LandscapeServer.createNativeLandscapeCoverDownloadUri(shortId)
        }

    }
}
