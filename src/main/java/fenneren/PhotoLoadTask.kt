/*
 * Runs as a composite of successive subtasks: for a remote landscape it first downloads the files,
 * then a decode task reads the photo and folds the mask into its alpha. When the composite
 * succeeds, doFinish keeps the decoded bitmap, uploads it into a texture and creates the depth
 * texture, whose pixels come from a separate load task. The open helper picks each file's source
 * in a fixed order: a finished download, a zip from a content URI, assets, a zip file, then a
 * plain folder.
 */
package fenneren

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.core2.AppContext
import app.device.DeviceQuirks
import app.texture2.AndroidBitmapTexture
import app.util3.MathUtil
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import math.Geometry
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads the photo of a photo landscape view: its photo ("photo.jpg") with the sky mask
 * ("mask.png") made its transparency, scaled down to the screen, into a texture and a bitmap (for
 * transparency lookups), and its depth map ("depth.png") when the manifest has depth info. A view
 * other than the default one names its files after its id, e.g. "night_photo.jpg". A remote
 * landscape's files are downloaded first. vectorScale is the loaded photo's scale against the
 * photo's own pixels, the landscape's vector units.
 */
class PhotoLoadTask(private val view: FenneRenView) : CompositeTask() {
    private val viewInfo = view.viewInfo
    private val landscapeInfo: LandscapeInfo = viewInfo.landscapeInfo
    private val viewId = viewInfo.id
    /**
     * Construction fails when the landscape has no id, because every source lookup in open depends
     * on it.
     */
    private val id = checkNotNull(landscapeInfo.id)
    private val localPath = landscapeInfo.localPath
    /**
     * Filled only in doInit and only for remote landscapes, keyed by the unprefixed file name;
     * open checks it before any other source.
     */
    private val downloads = HashMap<String, CachedFileLoadTask>()
    private var texture: AndroidBitmapTexture? = null
    private var bitmap: Bitmap? = null
    private var depthTexture: AndroidBitmapTexture? = null
    /**
     * Stays 1 until decode runs; a sample size of 4 makes it 0.25.
     */
    var vectorScale = 1f
        private set

    fun getTexture(): AndroidBitmapTexture? = texture
    fun getBitmap(): Bitmap? = bitmap
    fun getDepthTexture(): AndroidBitmapTexture? = depthTexture

    /** The format of a photo landscape has no dune or sky-part file. */
    fun getDuneTexture(): AndroidBitmapTexture? = null
    fun getSpTexture(): AndroidBitmapTexture? = null

    init {
        name = "PhotoLoadTask, id=$id, view=$viewId"
    }

    /**
     * A null view id leaves the name as is; only lookups in archives, assets and folders use the
     * prefixed name.
     */
    private fun fileName(name: String): String = viewId?.let { "${it}_$name" } ?: name

    private val decodeTask = object : ResultTask<Bitmap>() {
        override var result: Bitmap? = null

        override fun doRun() {
            try {
                result = decode()
            } catch (e: Exception) {
                // On any failure the result stays null, so the composite ends unsuccessful and
                // doFinish has no bitmap to recycle.
                errorFinishThreadSafe(RsError("error", "Can't load photo", e.message))
            }
        }
    }

    override fun doInit() {
        super.doInit()
        // Downloads are added before the decode task so that, run in succession, they finish
        // before decode opens their files.
        if (LandscapeInfo.isRemote(id)) {
            val names = mutableListOf("photo.jpg", "mask.png")
            if (viewInfo.manifest.depthInfo != null) names.add("depth.png")
            for (name in names) {
                // Throws in doInit when the view gives no download task for a file.
                val task = checkNotNull(view.createLandscapeFile(name))
                downloads[name] = task
                add(task, false, "successive")
            }
        }
        decodeTask.onFinishCallback = null
        add(decodeTask, false, "successive")
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // When the composite did not succeed, only a decoded bitmap is recycled; texture, bitmap
        // and depthTexture stay null.
        if (!isSuccess) {
            decodeTask.result?.recycle()
            return
        }
        val photo = checkNotNull(decodeTask.result)
        bitmap = photo
        val manager = view.renderer.spriteBatch
        val texture = AndroidBitmapTexture(manager, GL_TEXTURE_2D)
        texture.setName(name)
        texture.replaceBitmapData(TextureUtil.createRgbaTexture(photo, checkNotNull(name), 0xffffff))
        this.texture = texture
        // The depth texture is handed out at once, but its load task is started here rather than
        // added as a subtask, so this task's finish does not wait for the depth map.
        if (viewInfo.manifest.depthInfo != null) {
            val depth = AndroidBitmapTexture(manager, GL_TEXTURE_2D)
            val task = DepthTextureLoadTask.DepthTextureLoadTaskFactory(depth, landscapeInfo, fileName("depth.png")).create()
            depthTexture = depth
            task.start()
        }
    }

    /** The photo with the mask's sky made transparent, decoded at the sample size for the screen. */
    private fun decode(): Bitmap {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        open("photo.jpg").use { BitmapFactory.decodeStream(it, null, bounds) }
        val sampleScale = Geometry.getSampleScale(DeviceQuirks.getScreenWidth(), DeviceQuirks.getScreenHeight())
        // The first pass reads only the size. The photo's width divided by the sample scale gives
        // the sample size, for example width 4000 with sample scale 1000 gives 4, a quarter per
        // side. max(1, …) covers a photo narrower than the sample scale, which would give 0.
        val sampleSize = Math.max(1, MathUtil.floorPowerOfTwo(floor(bounds.outWidth / sampleScale).toInt()))
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        // Decoded mutable and in ARGB_8888 so that setPixels can write a new alpha channel below.
        val photo = open("photo.jpg").use { BitmapFactory.decodeStream(it, null, options) } ?: error("Can't decode photo")
        // An undecodable mask decodes to null and leaves the photo as decoded, while a mask file
        // that can't be found makes open throw.
        val mask = open("mask.png").use { BitmapFactory.decodeStream(it, null, null) }
        if (mask != null) {
            // The mask is stretched to the sampled photo's size so that pixel indices match one to
            // one.
            val scaled = Bitmap.createScaledBitmap(mask, photo.width, photo.height, true)
            val pixels = IntArray(photo.width * photo.height)
            val maskPixels = IntArray(pixels.size)
            photo.getPixels(pixels, 0, photo.width, 0, 0, photo.width, photo.height)
            scaled.getPixels(maskPixels, 0, photo.width, 0, 0, photo.width, photo.height)
            // The mask is opaque where the sky is: there the photo becomes transparent.
            for (i in pixels.indices) {
                // Inverts the mask's alpha, so mask alpha 200 gives photo alpha 55; the photo's
                // RGB bits are kept.
                val alpha = 255 - (maskPixels[i] ushr 24)
                pixels[i] = (alpha shl 24) or (pixels[i] and 0xffffff)
            }
            photo.setPixels(pixels, 0, photo.width, 0, 0, photo.width, photo.height)
            // createScaledBitmap may return the mask itself when the sizes already match, so the
            // scaled copy is recycled only when it is a separate bitmap.
            if (scaled !== mask) scaled.recycle()
            mask.recycle()
        }
        vectorScale = 1f / sampleSize
        return photo
    }

    private fun open(name: String): InputStream {
        val fileName = fileName(name)
        downloads[name]?.let { return File(checkNotNull(it.resultFile).path).inputStream() }
        if (LandscapeInfo.isContentUrl(id)) {
            // Scans the zip stream entry by entry and reads the matching entry fully into memory,
            // so the returned stream outlives the closed zip.
            ZipInputStream(AppContext.context.contentResolver.openInputStream(Uri.parse(id))).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (entry.name == fileName) return zip.readBytes().inputStream()
                }
            }
            error("$fileName missing")
        }
        if (LandscapeInfo.isAssetsUrl(id)) return AppContext.context.assets.open("$localPath/$fileName")
        val path = File(checkNotNull(localPath))
        // A file at localPath is read as a zip archive, and its entry is copied into memory before
        // the archive closes; otherwise localPath is a folder holding the files.
        if (path.isFile) {
            return ZipFile(path).use { zip ->
                val entry = zip.getEntry(fileName) ?: error("$fileName missing")
                zip.getInputStream(entry).readBytes().inputStream()
            }
        }
        return File(path, fileName).inputStream()
    }

    companion object {
        private const val GL_TEXTURE_2D = 3553
    }
}
