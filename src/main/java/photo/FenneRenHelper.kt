/*
 * Loads photos and landscape packages into bitmaps for editing, and serves the camera and gallery
 * picker and the landscape file names and folders. loadPhotoOrLandscape picks one of three inputs:
 * a picked URI, another landscape's zip, or the landscape's own zip, read either by content URI or
 * as a local file. Each input ends in readPhoto, which reads the encoded bytes and works out the
 * orientation. It then picks a power-of-two sample size by test allocations, decodes, and rotates
 * the result. createCameraIntent sets cameraUri, which handleActivityResult later hands out for a
 * capture, and setTargetSize and setMemoryMultiplier change how readPhoto sizes and budgets the
 * next decode.
 */
package photo

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logException

import app.sharing.UriInputStreamOpener

import app.util3.ExifOrientationReader
import app.util3.ScreenSize
import app.util3.Utils

import app.util4.DeviceUtils
import app.util4.IoUtils

import log.Logger

import picker.PhotoResult

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import photo.stream.StreamProvider
import photo.stream.UriStreamProvider
import photo.stream.ZipEntryStreamProvider
import photo.stream.ZipUriStreamProvider

import rs.lib.mp.file.StreamTextReader
import rs.lib.mp.pixi.Point2

import i18n.Strings

import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.valdero.mp.core.NotEnoughMemoryException

class FenneRenHelper(myContext: Context) {
    private val context: Context = myContext
    /**
     * Scales the per-pixel memory estimate in estimateMemoryBytes; 7 until setMemoryMultiplier
     * changes it.
     */
    private var memoryMultiplier: Int = 7
    /**
     * Set by createCameraIntent to the file the camera writes to; applyCapturedUri copies it into
     * a capture result, so it is null unless createCameraIntent ran first on this instance.
     */
    private var cameraUri: Uri? = null
    /**
     * When non-null, readPhoto decodes to this size and throws NotEnoughMemoryException rather
     * than subsampling further when memory runs short.
     */
    private var targetSize: Point2? = null

    /**
     * Probes whether an allocation of this many bytes fits: an OutOfMemoryError from the array
     * allocation propagates to readPhoto, which uses it to pick a larger sample size or give up.
     */
    private fun testMemoryAllocation(size: Long) {
        val bytes = ByteArray(size.toInt())
        Logger.info("FenneRenHelper", "testMemoryAllocation: testing OK.")
        Runtime.getRuntime().gc()
    }

    /**
     * Closes input stream after reading data
     */
    private fun decodeZipEntry(entry: ZipEntry, file: ZipFile): Bitmap {
        // The entry stream is closed in finally whether decoding succeeds or throws.
        var that: InputStream? = null
        try {
            that = file.getInputStream(entry)
            // A null from decodeStream means the entry is not a decodable image, and it is turned
            // into an IOException so callers never get a null bitmap.
            return BitmapFactory.decodeStream(that) ?: throw IOException("Problem decoding stream for " + entry.name)
        } finally {
            if (that != null) {
                IoUtils.closeQuietly(that)
            }
        }
    }

    private fun hasEnoughMemory(needed: Long): Boolean {
        // Requires the amount plus a 20% margin rounded up, e.g. needed 10 gives 10 + ceil(2.0) =
        // 12 MB, compared against the rounded available memory.
        val enoughMb: Long = Math.round(Math.ceil((needed * 0.2f).toDouble())) + needed
        return Math.round(DeviceUtils.availableMemoryMb) >= enoughMb
    }

    private fun isSameSize(b1: Bitmap, b2: Bitmap): Boolean {
        return b1.width == b2.width && b1.height == b2.height
    }

    private fun isPngSource(photoData: PhotoData): Boolean {
        // A content type containing "png" is enough; otherwise the last path segment must end in
        // ".png", and a URI without one counts as not PNG.
        val sourceUri = photoData.sourceUri ?: error("Required value was null.")
        val type = context.contentResolver.getType(sourceUri)
        if (type != null && type.lowercase(Locale.getDefault()).contains("png")) {
            return true
        } else if (photoData.sourceUri == null) {
            return false
        } else {
            val path = sourceUri.lastPathSegment ?: return false
            return path.lowercase(Locale.getDefault()).endsWith(".png")
        }
    }

    @Throws(Exception::class)
    private fun loadDataFromPngSource(photoData: PhotoData) {
        try {
            Logger.info("FenneRenHelper", "loadDataFromPngSource: reading image ...")
            // Rotation 0 here, so only the MediaStore and EXIF orientation apply; readPhoto also
            // stores the encoded bytes on photoData.
            val photo = readPhoto(photoData, UriStreamProvider(context, photoData.sourceUri ?: error("Required value was null.")), 0)
            photoData.photoBitmap = photo
            Logger.info("FenneRenHelper", "loadDataFromPngSource: generating mask and horizon level detection")
            // The mask starts as a mutable ARGB copy of the photo so it has the same size, and all
            // of its pixels are then overwritten below.
            val mask = photo.copy(Bitmap.Config.ARGB_8888, true)
            val length = photo.height * photo.width
            val photoPixels = IntArray(length)
            val maskPixels = IntArray(length)
            photo.getPixels(photoPixels, 0, photo.width, 0, 0, photo.width, photo.height)
            var maxTransparentRow = -1
            var y = 0
            // y is a flat pixel index, not a row: row = y / width, e.g. width 100 and index 250
            // give row 2.
            while (y < length) {
                // Any pixel that is not fully opaque goes into the mask as -0x10000 and every
                // opaque pixel as 0, and the lowest row holding such a pixel is kept.
                if (Color.alpha(photoPixels[y]) < 255) {
                    maskPixels[y] = -0x10000
                    maxTransparentRow = Math.max(maxTransparentRow, y / photo.width)
                } else {
                    maskPixels[y] = 0
                }
                y++
            }
            // Only when some transparency exists does the horizon move, to that lowest transparent
            // row; a fully opaque PNG leaves the manifest untouched.
            if (maxTransparentRow >= 0) {
                val landscapeInfo = photoData.landscapeInfo ?: error("Required value was null.")                // get and update manifest
                // The manifest is copied, changed and assigned back rather than edited in place,
                // so the landscape info sees a new manifest object.
                val manifest = landscapeInfo.manifest.copy()
                manifest.defaultView.horizonLevel = maxTransparentRow
                landscapeInfo.manifest = manifest
            }
            mask.setPixels(maskPixels, 0, mask.width, 0, 0, mask.width, mask.height)
            photoData.maskBitmap = mask
        } finally {
            IoUtils.closeQuietly(null)
        }
        Logger.info("FenneRenHelper", "loadDataFromPngSource: finished")
    }

    @Throws(Exception::class)
    private fun loadDataFromSource(photoData: PhotoData) {
        val uri = photoData.sourceUri ?: error("Required value was null.")
        Logger.info("FenneRenHelper", "loadDataFromSource: dataType=%s", context.contentResolver.getType(uri))
        // PNG sources get a mask and horizon from their alpha channel; any other type only gets
        // its photo bitmap.
        if (isPngSource(photoData)) {
            loadDataFromPngSource(photoData)
        } else {
            photoData.photoBitmap = readPhoto(photoData, UriStreamProvider(context, uri), 0)
        }
    }

    @Throws(Exception::class)
    private fun loadFromSourceLandscape(photoData: PhotoData) {
        Logger.info("FenneRenHelper", "loadFromSourceLandscape: source photoData=%s", photoData.sourcePhoto)
        val photo = photoData.sourcePhoto
        val info = photo?.landscapeInfo ?: error("Required value was null.")
        // Reads photo.jpg from the source landscape's zip, found by parsing its id as a URI, and
        // adds the default view's manifest rotation to the orientation.
        val provider = ZipUriStreamProvider(context, Uri.parse(info.id), "photo.jpg")
        photoData.photoBitmap = readPhoto(photoData, provider, info.defaultView.manifest.rotation)
    }

    private fun isImageCaptureIntent(data: Intent?): Boolean {
        // A null result intent counts as a camera capture, as does the capture action.
        return data == null || MediaStore.ACTION_IMAGE_CAPTURE == data.action
    }

    private fun applyCapturedUri(result: PhotoResult) {
        result.uri = cameraUri
        result.isCameraCapture = true
        result.isNewPhoto = true
    }

    private fun getPhotoRotation(photoData: PhotoData, rotation: Int): Int {
        // MediaStore orientation plus the extra rotation, wrapped to under 360, e.g. 270 + 180 =
        // 450 gives 90.
        return (getExifOrientation(photoData.sourceUri) + rotation) % 360
    }

    private fun configureFromUri(uri: Uri, result: PhotoResult) {
        // Picked images get a temporary "#temp" landscape of type "picture" with outline blur on,
        // and are marked as new.
        val info: LandscapeInfo = LandscapeInfo("#temp")
        val manifest = LandscapeManifest()
        manifest.type = "picture"
        manifest.defaultView.isOutlineBlurRequired = true
        info.manifest = manifest
        result.isNewPhoto = true
        result.landscapeInfo = info
        result.uri = uri
        val text: String = uri.toString()
        if (TextUtils.isEmpty(uri.scheme) && text.startsWith("/")) {
            result.uri = Uri.parse("file://$text")
        }
    }

    @Throws(IOException::class)
    private fun readMaskFromZip(uri: Uri, name: String): Bitmap? {
        val stream: ZipInputStream = ZipInputStream(UriInputStreamOpener.helper.openInputStream(context, uri))
        var bitmap: Bitmap? = null
        try {
            // Walks every entry of the streamed zip; the last entry named name wins, and null is
            // returned when none matches.
            var e: ZipEntry? = stream.nextEntry
            while (e != null) {
                if (e.name == name) {
                    bitmap = BitmapFactory.decodeStream(stream)
                }
                stream.closeEntry()
                e = stream.nextEntry
            }
        } finally {
            stream.close()
        }
        return bitmap
    }

    private fun estimateMemoryBytes(width: Int, height: Int): Int {
        // Yields megabytes, integer-divided, e.g. 2000 x 1500 with multiplier 7: 3,000,000 * 4 * 7
        // = 84,000,000 bytes, / 1024 / 1024 = 80.
        return width * height * 4 * memoryMultiplier / 1024 / 1024
    }

    @Throws(IOException::class)
    private fun readPhoto(photoData: PhotoData, streamProvider: StreamProvider, rotation: Int): Bitmap {
        // With no source the photo is being edited inside an existing landscape, and its mask sets
        // the decode size.
        val editing = !photoData.hasSource()
        val strictSize = targetSize != null
        Logger.info(
            "FenneRenHelper",
            "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s",
            rotation, editing, strictSize, streamProvider, photoData
        )
        val stream = streamProvider.openStream() ?: error("Required value was null.")
        val bytes: ByteArray = StreamTextReader.readAllBytes(stream)
        // The raw encoded bytes are kept on photoData.mask, and all later decodes and EXIF reads
        // use this in-memory copy instead of reopening the stream.
        photoData.mask = bytes
        val actualRotation = getPhotoRotation(photoData, rotation)
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, and a failed
        // decode leaves them negative.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth < 0 || opts.outHeight < 0) {
            throw IOException("Can't decoding image")
        }
        var destWidth = 0
        var destHeight = 0
        // The screen size is the default target; the mask size (when editing) or targetSize (when
        // set) overrides it.
        val screenSize = ScreenSize.get(context)
        destWidth = screenSize[0]
        destHeight = screenSize[1]
        if (editing) {
            val maskBitmap = photoData.maskBitmap ?: error("Required value was null.")
            destWidth = maskBitmap.width
            destHeight = maskBitmap.height
        } else if (strictSize) {
            val size = targetSize ?: error("Required value was null.")
            destWidth = size.x.toInt()
            destHeight = size.y.toInt()
        }
        Logger.info("FenneRenHelper", "readPhoto: destination width=%d, height=%d", destWidth, destHeight)
        Logger.info(
            "FenneRenHelper",
            "readPhoto: raw image width=%d, height=%d ",
            opts.outWidth,
            opts.outHeight
        )
        // photoData.rotation and photoData.cropMode hold the raw width and height from here on,
        // and the loop below divides them by the sample size.
        photoData.rotation = opts.outWidth
        photoData.cropMode = opts.outHeight
        var orientation = actualRotation
        // EXIF orientation is read from the bytes only when MediaStore and the extra rotation give
        // 0.
        if (actualRotation == 0) {
            val uri = photoData.sourceUri
            if (uri == null || !(uri.scheme.equals("http", ignoreCase = true)) || !uri.scheme.equals("https", ignoreCase = true)) {
                val memStream = ByteArrayInputStream(bytes)
                orientation = ExifOrientationReader.readOrientation(memStream)
            }
        }
        // For 90 or 270 degrees the stored width and height swap so they describe the upright
        // image that is compared against the destination.
        if (orientation % 180 != 0) {
            val rotation = photoData.rotation
            val cropMode = photoData.cropMode
            photoData.cropMode = rotation
            photoData.rotation = cropMode
        }
        // Editing scales by width to match the mask exactly; otherwise the longer image side is
        // divided by the shorter target side, e.g. 4000 x 3000 against 1080 x 1920 gives 3.70.
        val scale = if (editing) {
            val dx = photoData.rotation.toFloat() / destWidth
            val dxCeil = Math.ceil(dx.toDouble())
            // A factor just under an integer rounds up, e.g. 4000 / 1001 = 3.996 becomes 4 and
            // samples by 4; without this, floor gives 3 and the sample size drops to 2.
            if (dxCeil - dx < 0.01) {
                val roundedDx = dxCeil.toFloat()
                Logger.info("FenneRenHelper", "readPhoto: rounding scale factor to %f", roundedDx)
                roundedDx
            } else {
                val scaledDx = dx
                scaledDx
            }
        } else {
            val dx = Math.max(photoData.rotation, photoData.cropMode).toFloat() / Math.min(destWidth, destHeight)
            dx
        }
        // Floors the scale, then rounds down to a power of two: 3.70 gives 3 and then 2, and any
        // scale under 1 gives 1.
        var sampleSize = roundToPowerOfTwo(Math.round(Math.floor(scale.toDouble())).toInt(), false)
        // Each pass tests whether the decoded size plus a 20% margin can be allocated, e.g. 80 MB
        // estimated gives 80 + ceil(16.0) = 96 MB tested.
        while (sampleSize <= 16) {
            Logger.info("FenneRenHelper", "readPhoto: sample size %d", sampleSize)
            val estimatedMemoryMb = estimateMemoryBytes(photoData.rotation / sampleSize, photoData.cropMode / sampleSize)
            val allocateMb: Long = estimatedMemoryMb + Math.round(Math.ceil((estimatedMemoryMb * 0.2f).toDouble()))
            val availableMb: Long = Math.round(DeviceUtils.availableMemoryMb)
            Logger.info(
                "FenneRenHelper",
                "readPhoto: testing memory capability. Required %d Mb, available %d Mb",
                allocateMb,
                availableMb
            )
            try {
                testMemoryAllocation(allocateMb * 1024 * 1024)
            } catch (oom: OutOfMemoryError) {
                Logger.info("FenneRenHelper", "testMemoryAllocation: testing FAILED")
                // When editing, the sample size must not change, so it keeps this size and instead
                // lowers photoData flags by what still fits: keepCrop needs three times the
                // bitmap, isNew needs 4 MB plus twice it, and keepAspect is turned off.
                if (editing) {
                    photoData.keepAspect = false
                    val scaledMemoryMb = (photoData.rotation / sampleSize * (photoData.cropMode / sampleSize) * 4 / 1024 / 1024).toLong()
                    photoData.keepCrop = hasEnoughMemory(scaledMemoryMb * 3)
                    photoData.isNew = hasEnoughMemory(4 + scaledMemoryMb * 2)
                    Logger.warn(
                        "FenneRenHelper",
                        "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b",
                        photoData.isNew,
                        photoData.keepCrop
                    )
                    break
                } else if (strictSize) {
                    Logger.warn("FenneRenHelper", "readPhoto: not enough memory for strict size photo and all needed buffers")
                    throw NotEnoughMemoryException("Not enough memory")
                } else {
                    // Free-size photos halve their resolution and retry: 1, 2, 4, 8, 16, then 32
                    // ends the loop.
                    sampleSize *= 2
                    continue
                }
            }
            break
        }
        // Only reachable through doubling past 16, i.e. a non-editing photo that fit at no sample
        // size.
        if (sampleSize > 16) {
            Logger.warn("FenneRenHelper", "readPhoto: max sample size reached!")
            throw NotEnoughMemoryException("Not enough memory")
        }
        val decodeOpts = BitmapFactory.Options()
        // The decoder gets the chosen sample size, and photoData records it for later use.
        decodeOpts.inSampleSize = sampleSize
        photoData.sampleSize = sampleSize
        var unrotated: Bitmap? = null
        try {
            unrotated = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
            if (unrotated == null) {
                throw IOException("Can't load photo")
            }
            if (orientation != 0) {
                val matrix = Matrix()
                matrix.setRotate(orientation.toFloat())
                val rotated = Bitmap.createBitmap(unrotated, 0, 0, unrotated.width, unrotated.height, matrix, false)
                // The unrotated bitmap is recycled once the rotated copy exists, so only one
                // full-size bitmap stays alive.
                unrotated.recycle()
                unrotated = rotated
            }
        } catch (oom: OutOfMemoryError) {
            // On OOM during decode or rotation the partial bitmap is freed before rethrowing, so
            // the caller's catch does not hold it.
            if (unrotated != null) {
                unrotated.recycle()
            }
            throw oom
        }
        if (unrotated == null) {
            error("Required value was null.")
        }
        Logger.info(
            "FenneRenHelper",
            "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d",
            unrotated.width, unrotated.height, orientation, photoData.sampleSize
        )
        val mask = photoData.maskBitmap
        if (mask != null) {
            mask ?: error("Required value was null.")
            // The decoded photo must match the mask pixel for pixel. A mismatch throws when
            // Config.logEnabled, and otherwise it is reported to CrashReporter and the photo is
            // still returned.
            if (!isSameSize(unrotated, mask)) {
                Logger.warn("FenneRenHelper", "Photo size differs from mask")
                val e = RuntimeException("Photo size differs from mask")
                if (Config.logEnabled) {
                    throw e
                } else {
                    CrashReporter.report(e)
                }
            }
        }
        return unrotated
    }

    fun setMemoryMultiplier(value: Int) {
        // Affects only later readPhoto calls through estimateMemoryBytes.
        memoryMultiplier = value
    }

    @Throws(IOException::class)
    fun writePhotoBlob(outputStream: OutputStream, bitmapStreamProvider: StreamProvider) {
        Logger.info("FenneRenHelper", "writePhotoBlob")
        var size = 0L
        val buffer = ByteArray(8192)
        var inStream: InputStream? = null
        try {
            inStream = bitmapStreamProvider.openStream() ?: throw IOException("writePhotoBlob: problem openning stream")
            while (true) {
                val count = inStream.read(buffer)
                if (count == -1) {
                    break
                }
                outputStream.write(buffer, 0, count)
                size += count.toLong()
            }
            outputStream.flush()
            Logger.info("FenneRenHelper", "writePhotoBlob: %d bytes written", size)
        } finally {
            IoUtils.closeQuietly(inStream)
        }
    }

    @Throws(IOException::class)
    fun configurePhotoBlobZipEntry(bitmapStreamProvider: StreamProvider, zipEntry: ZipEntry) {
        Logger.info("FenneRenHelper", "configurePhotoBlobZipEntry")
        val crc = CRC32()
        var size = 0L
        var count: Int
        var inStream: InputStream?
        inStream = null
        var buffer: ByteArray? = null
        try {
            buffer = ByteArray(8192)
            inStream = bitmapStreamProvider.openStream() ?: throw IOException("configurePhotoBlobZipEntry: problem opennig stream")
            while (inStream.read(buffer).also { count = it } != -1) {
                size += count.toLong()
                crc.update(buffer, 0, count)
            }
        } finally {
            IoUtils.closeQuietly(inStream)
        }
        zipEntry.size = size
        zipEntry.compressedSize = size
        zipEntry.crc = crc.value
    }

    /**
     * Tries name, then name_2, name_3 and onward until no ".yla" file of that name exists in the
     * folder; the returned name has no extension.
     */
    fun findFreeName(name: String, where: Int): String {
        var freeName = name
        var i = 1
        var testFile = File(getDirectoryPath(where), appendYlaExtension(freeName))
        while (testFile.exists()) {
            i += 1
            freeName = "${name}_$i"
            testFile = File(getDirectoryPath(where), appendYlaExtension(freeName))
        }
        return freeName
    }

    /**
     * Joins a plain name onto the folder chosen by the same where codes as getDirectoryPath, and
     * adds no extension.
     */
    fun fileFor(name: String, where: Int): File {
        return File(getDirectoryPath(where), name)
    }

    // where: 3 - thumbnails, 4 - imported landscapes, 5 - temporary landscapes, otherwise the storage landscape folder
    fun getDirectoryPath(where: Int): String {
        val baseDir: String
        baseDir = when (where) {
            3 -> File(context.cacheDir.absolutePath, ".thumbnails").absolutePath
            // Cases 4 and 5 fall back to the internal cache when no external cache directory is
            // available.
            4 -> File(context.externalCacheDir ?: context.cacheDir, "imported_landscapes").absolutePath
            5 -> File(context.externalCacheDir ?: context.cacheDir, ".landscapes_temp").absolutePath
            else -> {
                File(storageDir, "landscape").absolutePath
            }
        }

        return baseDir
    }

    @Throws(Exception::class)
    fun createCameraIntent(): Intent {
        // Each call makes a new random .jpg target under the app's external files storage path and
        // overwrites cameraUri, so only the latest call's file is used by a capture result.
        val sdCardDir = File(context.getExternalFilesDir(null), Disk.getStoragePath())
        val photoDir = File(sdCardDir, "camera")
        photoDir.mkdirs()
        val fileName = UUID.randomUUID().toString() + ".jpg"
        this.cameraUri = Uri.fromFile(File(photoDir, fileName))
        val cameraIntents = ArrayList<Intent>()
        val captureIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager: PackageManager = context.packageManager ?: throw Exception("Can't find package manager")
        val listCam: List<ResolveInfo> = packageManager.queryIntentActivities(captureIntent, 0)
        // Builds one explicit capture intent per camera activity found, each told through
        // EXTRA_OUTPUT to write to cameraUri; entries without activityInfo are skipped.
        for (res: ResolveInfo in listCam) {
            val packageName = (res.activityInfo ?: continue).packageName
            val intent = Intent(captureIntent)
                .setComponent(ComponentName(res.activityInfo.packageName, res.activityInfo.name))
                .setPackage(packageName)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            cameraIntents.add(intent)
        }
        // The chooser offers the gallery pick as its main intent, with the camera intents added as
        // extra initial choices.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooserIntent = Intent.createChooser(galleryIntent, Strings.getString("Select source"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray<Parcelable?>())
        return chooserIntent
    }

    fun getExifOrientation(uri: Uri?): Int {
        // Returns 0 for a null URI, a failed or refused query, an empty result or a missing
        // orientation column; otherwise the first row's orientation value.
        if (uri == null) return 0
        var cursor: Cursor? = null
        var orientation = 0
        cursor = queryImageCursor(context, uri)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val orientationColumn: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)
                if (orientationColumn != -1) {
                    orientation = cursor.getInt(orientationColumn)
                }
            }
            cursor.close()
        }
        return orientation
    }

    fun setTargetSize(size: Point2?) {
        targetSize = size
    }

    @Throws(IOException::class)
    fun loadPhotoOrLandscape(photoData: PhotoData): PhotoData {
        Logger.info("FenneRenHelper", "loadPhotoOrLandscape: photoData=%s", photoData)
        // A picked URI comes first, then a source landscape, and only then the landscape's own
        // package.
        if (photoData.sourceUri != null) {
            loadDataFromSource(photoData)
            return photoData
        } else if (photoData.sourcePhoto != null) {
            loadFromSourceLandscape(photoData)
            return photoData
        } else {
            var inputStream: InputStream? = null
            var zipFile: ZipFile? = null
            try {
                val info  = photoData.landscapeInfo ?: error("Required value was null.")
                val contentId: Uri = Uri.parse(info.id)
                if (info.isContentUri) {
                    // readPhoto needs maskBitmap when photoData has no source, so the mask is read
                    // before the photo, unless a mask is already loaded.
                    if (photoData.maskBitmap == null) {
                        Logger.info("FenneRenHelper", "loadPhotoOrLandscape: reading mask ...")
                        val mask = readMaskFromZip(contentId, "mask.png")
                        photoData.maskBitmap = mask
                        if (mask == null) {
                            throw IOException(String.format("loadPhotoOrLandscape: problem loading mask"))
                        }
                        Logger.info(
                            "FenneRenHelper",
                            "loadPhotoOrLandscape: loaded mask %d x %d",
                            mask.width,
                            mask.height
                        )
                    }
                    // The photo comes from the same content URI zip, streamed again and looked up
                    // by entry name.
                    photoData.photoBitmap = readPhoto(photoData, ZipUriStreamProvider(context, contentId, "photo.jpg"), 0)
                } else {
                    // The info is bound to its thread (the main one), and this runs on a task's.
                    zipFile = ZipFile(runBlocking(Dispatchers.Main) { info.localPath } ?: error("Required value was null."))
                    if (photoData.maskBitmap == null) {
                        Logger.info("FenneRenHelper", "loadPhotoOrLandscape: reading mask ...")
                        // A local package is opened as a ZipFile, so mask.png and photo.jpg are
                        // looked up directly by entry name.
                        val maskEntry = zipFile.getEntry("mask.png")
                        val mask = decodeZipEntry(maskEntry, zipFile)
                        photoData.maskBitmap = mask
                        Logger.info(
                            "FenneRenHelper",
                            "loadPhotoOrLandscape: loaded mask %d x %d",
                            mask.width,
                            mask.height
                        )
                    }
                    val photoEntry = zipFile.getEntry("photo.jpg")
                    inputStream = zipFile.getInputStream(photoEntry)
                    photoData.photoBitmap = readPhoto(photoData, ZipEntryStreamProvider(photoEntry, zipFile), 0)
                }
                return photoData
            } catch (e: Throwable) {
                logException(e)
                val maskBitmap = photoData.maskBitmap
                if (maskBitmap != null) {
                    maskBitmap.recycle()
                    photoData.maskBitmap = null
                }
                throw e
            } finally {
                // Runs after a return as well, so the zip file is closed once readPhoto has copied
                // out the photo bytes.
                IoUtils.closeQuietly(inputStream)
                zipFile?.close()
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent): PhotoResult {
        val result = PhotoResult()
        if (resultCode == Activity.RESULT_OK) {
            // Only request code 100 with RESULT_OK can succeed; any other combination returns a
            // PhotoResult with its initial values.
            if (requestCode == 100) {
                result.success = true
                // A capture result carries no picked URI, so the file set up by createCameraIntent
                // is used instead.
                if (isImageCaptureIntent(intent)) {
                    applyCapturedUri(result)
                } else {
                    val uri = intent.data
                    if (uri == null) {
                        result.success = false
                        return result
                    }
                    val path = uri.path ?: error("Required value was null.")
                    // Paths ending in "yla" are not loaded as photos and leave success false.
                    if (path.endsWith("yla")) {
                        Utils.failIfFalse(!Config.logEnabled, "NOT implemented")
                        result.success = false
                    } else {
                        configureFromUri(uri, result)
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns a new bitmap rotated by rotation modulo 360, e.g. 450 becomes 90; the input bitmap
     * is not recycled here and stays owned by the caller.
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        val photoMatrix: Matrix = Matrix()
        photoMatrix.setRotate((rotation % 360).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, photoMatrix, false)
    }

    /**
     * Public external storage root plus the storage path from Disk; getDirectoryPath uses it for
     * every where code other than 3, 4 and 5.
     */
    private val storageDir: File
        get() = File(Environment.getExternalStorageDirectory(), Disk.getStoragePath())

    companion object {
        @JvmStatic
        fun listLandscapeFiles(dir: File): List<File> {
            val files = dir.listFiles() ?: arrayOf()
            val result: MutableList<File> = ArrayList()
            for (f in files) {
                if (f.isFile) {
                    val name = f.name
                    if (name.endsWith(".yla")) {
                        result.add(f)
                    }
                }
            }
            return result
        }

        /**
         * The sample size is the number of pixels in either dimension
         * that correspond to a single pixel in the result Bitmap.
         * inSampleSize > 1 requests the decoder to subsample the original image,
         * returning a smaller image to save memory.
         */
        fun roundToPowerOfTwo(x: Int, up: Boolean): Int {
            // Zero and negatives give 1. Otherwise log2 is floored or ceiled, e.g. 5 gives 4
            // rounding down and 8 rounding up, and 8 gives 8 either way.
            if (x <= 0) {
                return 1
            } else {
                val exp = (Math.log(x.toDouble()) / Math.log(2.0))
                return 2.0.pow(if (up) Math.ceil(exp) else Math.floor(exp)).toInt()
            }
        }

        fun sampleSizeFor(x: Int, up: Boolean): Int = roundToPowerOfTwo(x, up)

        fun appendYlaExtension(name: String): String {
            return "$name.yla"
        }

        fun fileNameFor(landscapeInfo: LandscapeInfo): String {
            // checkNotNull throws IllegalStateException when the manifest has no name.
            return appendYlaExtension(checkNotNull(landscapeInfo.manifest.name))
        }

        // A null info fails the same way, before the name is looked at.
        fun defaultFileName(landscapeInfo: LandscapeInfo?): String = fileNameFor(checkNotNull(landscapeInfo))

        /**
         * The landscape file name for a name the user typed: characters that file systems refuse
         * become "_", e.g. "a/b" gives "a_b.yla".
         */
        fun safeFileName(name: String): String = appendYlaExtension(name.replace(Regex("[\\\\/:*?\"<>|]"), "_"))

        // A SecurityException from the provider is swallowed and reported as a null cursor, and
        // any cursor returned must be closed by the caller.
        fun queryImageCursor(context: Context, uri: Uri): Cursor? {
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(uri, null, null, null, null)
            } catch (ignore: SecurityException) {
            }
            return cursor
        }
    }
}
