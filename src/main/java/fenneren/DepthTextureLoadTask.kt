/*
 * Loads one image file of a landscape as a grayscale depth texture on a background thread and
 * hands it to an AndroidBitmapTexture. doInit and doRetry start a worker thread. It picks the
 * source (a content URI read as a zip, assets, a zip file or a plain directory), measures the
 * image, then decodes it, doubling the sample size after each OutOfMemoryError up to 16. Results
 * return to the controller thread through finishOnThread or postError. doFinish then installs the
 * texture and tells the owning factory the sample size used, so later tasks from that factory
 * start no finer.
 */
package fenneren

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.bitmap.ByteBufferBitmap
import app.bitmap.GlPixelReader
import app.core2.Callback2
import app.core2.AppContext
import app.core2.Config
import app.core2.CrashReporter
import core.AppHolder
import app.device.DeviceQuirks
import math.Geometry
import app.texture2.AndroidBitmapTexture
import i18n.Strings
import app.util3.ExifOrientationReader
import app.util3.MathUtil
import app.util4.IoUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class DepthTextureLoadTask(private val bitmapTexture: AndroidBitmapTexture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : TextureTask() {
    /**
     * Child task added in startLoading and marked done only from finishOnThread's posted callback,
     * after a successful decode.
     */
    private var loadingTask = ActionTask()
    /**
     * Grayscale result of the decode. If the task is cancelled or has failed before the result can
     * be installed, it is released under the task name; otherwise doFinish hands it to
     * bitmapTexture.
     */
    private var textureCache: ByteBufferBitmap? = null
    // Sample size used to scale down large images when decoding
    private var sampleSize = 0
    /**
     * Source flags set in loadLandscape; openEntryStream tests the content URL first, then assets,
     * then zipFile, then directory.
     */
    private var isContentUrl = false
    private var isAssetsUrl = false
    private var zipFile: ZipFile? = null
    private var bitmap: Bitmap? = null
    private var directory: File? = null

    /**
     * Lower bound on the starting sample size, copied in from the factory in create.
     */
    var minSampleSize = 0
    internal lateinit var owner: DepthTextureLoadTaskFactory

    init {
        texture = bitmapTexture
        name = "DepthTextureLoadTask, url=" + landscapeInfo.id + "/" + fileName
        bitmapTexture.registerTaskName(name)
        // With retry allowed, doRetry reruns startLoading from the beginning.
        userCanRetryAfterError = true
    }


    private fun startLoading() {
        add(loadingTask)
        loadingTask.start()

        val dir = File(landscapeInfo.localPath + "/" + fileName)
        if(dir.isFile && !dir.exists()) {
            errorFinish(RsError("error", "file missing"))
            return
        }

        // Decoding runs off the controller's thread. The finally closes any zip opened by
        // loadLandscape, whether loading succeeded, errored or threw, and ignores close failures.
        Thread {
            try {
                loadLandscape()
            } finally {
                try {
                    zipFile?.close()
                } catch (e: IOException) {
                }
                zipFile = null
            }
        }.start()
    }

    /**
     * The failure paths mostly report through postError and return early. finishOnThread is
     * reached only after the loop breaks with textureCache set.
     */
    private fun loadLandscape() {
        val landscapeId = landscapeInfo.id
        if (landscapeId == null) throw IllegalStateException("Required value was null.")
        try {
            val isExternal = LandscapeInfo.isContentUrl(landscapeId)
            if (isExternal) {
                isContentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(landscapeId)) {
                isAssetsUrl = true
            } else {
                val localPath = landscapeInfo.localPath
                if (localPath == null) throw IllegalStateException("Required value was null.")
                val localDir = File(localPath)
                // A file at localPath is opened as a zip archive; anything else is used as a
                // directory of loose files.
                if(localDir.isFile) {
                    if(!localDir.exists()) {
                        postError(RsError("error", "file NOT found " + localPath))
                        return
                    }
                    zipFile = ZipFile(localDir.absolutePath)
                } else {
                    this.directory = localDir
                }
            }
        } catch (e: FileNotFoundException) {
            postError(RsError("error", Strings.get("Error"), e.message))
            return
        } catch (e: IOException) {
            postError(RsError("error", Strings.get("Error"), e.message))
            return
        }

        // First pass: decode bounds only, reading the image width without allocating pixels.
        sampleSize = 1
        var stream = null as InputStream?
        try {
            stream = openEntryStream(fileName)
            if (stream == null) {
                postError(RsError("error", "Can't open $fileName"))
                return
            }
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(stream, null, options)
            val screenWidth = DeviceQuirks.getScreenWidth();
            val screenHeight = DeviceQuirks.getScreenHeight()
            // Example: if the width divided by Geometry.getSampleScale is 5.7, floor gives 5,
            // which goes through MathUtil.floorPowerOfTwo. A larger minSampleSize replaces the
            // result.
            sampleSize = max(
                MathUtil.floorPowerOfTwo(
                    floor(options.outWidth.toFloat() / Geometry.getSampleScale(screenWidth, screenHeight)).toInt()
                ),
                minSampleSize
            )
            // The bounds pass consumes the stream, so it is closed here and decodeBitmap opens a
            // fresh one.
            IoUtils.closeQuietly(stream)
        } catch (e: IOException) {
            IoUtils.closeQuietly(stream)
            postError(RsError("error", Strings.get("Error"), e.message))
            return
        }

        // Retry loop example: starting at 4, an OutOfMemoryError on each try walks 4, 8 and 16.
        // Then 32 ends the loop, and the check below posts an error.
        while (sampleSize <= 16) {
            var bitmap: Bitmap? = null
            try {
                bitmap = decodeBitmap()
                this.bitmap = bitmap
                if (bitmap == null) {
                    CrashReporter.setString("landscapeId", landscapeId)
                    CrashReporter.recordException(IllegalStateException("Can't load landscape image"))
                    postError(RsError("error", "Can't load landscape"))
                    return
                }
                if (bitmap.isRecycled()) {
                    CrashReporter.setString("landscapeId", landscapeId)
                    CrashReporter.setBoolean("cancelled", isCancelled())
                    CrashReporter.setBoolean("disposed", isDisposed)
                    CrashReporter.recordException(IllegalStateException("Bitmap recycled"))
                    return
                }
                // ALPHA_8 bitmaps hold their values only in the alpha channel, so that channel is
                // read; any other config uses red.
                val channelId = if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) TextureUtil.ALPHA_CHANNEL else TextureUtil.RED_CHANNEL
                textureCache = TextureUtil.createGrayscaleTexture(bitmap, channelId, name)
                break
            } catch (e: IOException) {
                postError(RsError("error", Strings.get("Error"), e.message))
                return
            } catch (e: OutOfMemoryError) {
                // let's try again with increased sample size
            } finally {
                // The bitmap is needed only to build textureCache, so it is recycled on every
                // iteration, whether decoding succeeded, failed or ran out of memory.
                recycleBitmap()
            }
            sampleSize *= 2
        }
        // Reached only when every sample size up to 16 ran out of memory.
        if (sampleSize > 16) {
            postError(RsError("error", "Can't load landscape"))
            return
        }
        finishOnThread()
    }

    /**
     * Called from the worker thread; the posted callback runs on the controller's thread.
     */
    private fun finishOnThread() {
        if (threadController.isCurrentThread()) return
        threadController.post(object : Callback2 {
            override fun run() {
                // A task cancelled while decoding discards its result here instead of installing
                // it.
                if (isCancelled()) {
                    val textureCache = textureCache
                    if (textureCache != null) {
                        val taskName = (name)
                        if (taskName == null) throw IllegalStateException("Required value was null.")
                        textureCache.release(taskName)
                        this@DepthTextureLoadTask.textureCache = null
                    }
                    recycleBitmap()
                    return
                }
                Config.timestamp += -1L
                // Completes the child task added in startLoading.
                loadingTask.done()
            }
        })
    }

    /**
     * Returns a stream at the start of fileName's data, or null when the entry or file is absent;
     * the caller must close it.
     */
    private fun openEntryStream(fileName: String): InputStream? {
        val context = AppHolder.instance.context
        if (isContentUrl) {
            // A content URI is read as a zip. Entries are skipped in order until one is named
            // fileName, and the ZipInputStream itself is returned, positioned at that entry's
            // data. With no match it is closed and null is returned.
            val stream = context.getContentResolver().openInputStream(Uri.parse(landscapeInfo.id))
            val zis = ZipInputStream(stream)
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.name == fileName) return zis
            }
            zis.close()
        } else if (isAssetsUrl) {
            return AppContext.context.getAssets()
                .open((landscapeInfo.localPath + "/" + fileName))
        } else if (zipFile != null) {
            val entry = zipFile!!.getEntry(fileName)
            return if(entry!=null) zipFile!!.getInputStream(entry) else null
        } else {
            val file = File(directory, fileName)
            if (file.exists()) {
                return FileInputStream(file)
            }
        }
        return null
    }

    /**
     * Second pass: decodes at the chosen sample size into a mutable bitmap, then corrects it for
     * EXIF orientation.
     */
    private fun decodeBitmap(): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        var stream = null as InputStream?
        var b: Bitmap? = null
        try {
            stream = openEntryStream(fileName)
            if (stream == null) throw IllegalStateException("Required value was null.")
            // Wrapped so that a reset can be attempted after the EXIF header has been read.
            if (!stream.markSupported()) stream = BufferedInputStream(stream)
            val orientation = ExifOrientationReader.readOrientation(stream)
            // Reading the orientation consumed bytes, and the decoder needs the stream from its
            // start.
            stream = resetOrReopen(stream, fileName)
            b = BitmapFactory.decodeStream(stream, null, options)
            if (b == null) {
                // Removes a file that fails to decode; deleteExtractedFile does nothing while a
                // zip file is open.
                deleteExtractedFile()
                throw IOException("Can't load photo")
            }
            b = GlPixelReader.rotateBitmap(b, orientation)
        } catch (e: OutOfMemoryError) {
            if (b == null) throw e
            b.recycle()
            textureCache?.let {
                val taskName = (name)
                if (taskName == null) throw IllegalStateException("Required value was null.")
                it.release(taskName)
            }
            CrashReporter.setString("landscapeId", landscapeInfo.id)
            CrashReporter.recordException(e)
            throw e
        } finally {
            IoUtils.closeQuietly(stream)
        }
        return b
    }

    private fun recycleBitmap() {
        if (bitmap != null) {
            bitmap!!.recycle()
            bitmap = null
        }
    }

    private fun deleteExtractedFile() {
        if (zipFile != null) return
        val file = File(directory, fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * If reset throws IOException, the stream is closed and the entry reopened from scratch. That
     * can return null if the entry can no longer be found.
     */
    private fun resetOrReopen(stream: InputStream, fileName: String): InputStream? {
        var stream = stream
        try {
            stream.reset()
        } catch (e: IOException) {
            IoUtils.closeQuietly(stream)
            return openEntryStream(fileName)
        }
        return stream
    }

    /**
     * Only a successful, uncancelled load installs textureCache and reports its sample size to the
     * owner.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (isCancelled() || error != null) return
        bitmapTexture.replaceBitmapData(checkNotNull(this.textureCache))
        owner.onLoadComplete(sampleSize)
    }

    override fun doInit() {
        startLoading()
    }

    override fun doRetry(isFinal: Boolean) {
        startLoading()
    }

    /**
     * Posts the error to the controller's thread. If the task was already cancelled or has an
     * error, it only releases textureCache and the bitmap.
     */
    private fun postError(error: RsError) {
        threadController.post(object : Callback2 {
            override fun run() {
                if (isCancelled() || this@DepthTextureLoadTask.error != null) {
                    val textureCache = textureCache
                    if (textureCache != null) {
                        val taskName = (name)
                        if (taskName == null) throw IllegalStateException("Required value was null.")
                        textureCache.release(taskName)
                        this@DepthTextureLoadTask.textureCache = null
                    }
                    recycleBitmap()
                    return
                }
                Config.timestamp += -1L
                errorFinish(error)
            }
        })
    }

    /**
     * Creates a fresh DepthTextureLoadTask for each load, carrying over the sample size that the
     * last successful load settled on.
     */
    class DepthTextureLoadTaskFactory(
        private val texture: AndroidBitmapTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : TextureTask.Factory() {
        private var minSampleSize = 0

        override fun create(): TextureTask {
            val task = DepthTextureLoadTask(texture, landscapeInfo, fileName)
            task.minSampleSize = minSampleSize
            // Must be set before the task finishes, since doFinish calls owner.onLoadComplete.
            task.owner = this
            return task
        }

        fun setMinSampleSize(value: Int) {
            minSampleSize = value
        }

        /** A reload after the texture is lost decodes at no finer a sample size than the last load. */
        fun onLoadComplete(sampleSize: Int) = setMinSampleSize(sampleSize)
    }
}
