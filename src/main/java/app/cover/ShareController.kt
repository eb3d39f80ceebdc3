/*
 * Builds a JPEG cover image and a share link for a landscape, then hands a chooser intent back
 * through callbacks. shareAsync launches a coroutine on the main dispatcher. It reports busy
 * state, builds the cover file on the IO dispatcher, turns it into a FileProvider uri, asks for a
 * short link except in the Huawei store, and finally calls startShare. Cover files live in a share
 * folder under the external cache dir; they are reused by name if present, and every file there is
 * deleted once three or more have built up. Callers set the callbacks before shareAsync and call
 * release to drop them and cancel the running job.
 */
package app.cover

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.core2.CrashReporter
import app.core2.logException
import app.core2.writeLog
import coverimage.LandscapeCoverImageLoader
import app.dialog.toBitmap
import app.organizer.LandscapeViewItem
import app.state2.AppServices
import app.state2.DynamicLinks
import app.state2.createShortLink
import coroutine.AppCoroutines as AppScope
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import i18n.Strings
import rs.lib.mp.file.StreamTextReader
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.math.roundToInt

class ShareController(private val context: Context) {

    /**
     * Combines the app-wide coroutine context with the main dispatcher, so the callbacks in
     * shareAsync run on the main thread while file work switches to IO.
     */
    private val scope = CoroutineScope(AppScope.coroutineContext + Dispatchers.Main)

    /**
     * Holds the share coroutine so release can cancel it; a new shareAsync call overwrites it, so
     * only the latest run is tracked.
     */
    private var job: Job? = null
    /**
     * Receives null when no cover file could be made, or an error text when FileProvider rejects
     * an existing file; it is not called when the share goes ahead.
     */
    var urlCallback: ((String?) -> Unit)? = null
    /**
     * Called with true before and false after the cover file is prepared.
     */
    var busyCallback: ((Boolean) -> Unit)? = null
    /**
     * Receives the chooser intent built by startShare.
     */
    var intentCallback: ((Intent) -> Unit)? = null

    /**
     * Compresses the bitmap to JPEG at quality 60 in memory, recycles it so callers must not touch
     * it afterwards, then writes the bytes into the file's parent folder under the file's name;
     * false if compression or saving fails.
     */
    @Suppress("SameParameterValue")
    private fun saveBitmapAsJpeg(bitmap: Bitmap, file: File): Boolean {
        // Every caller builds its file inside shareDir, so creating this folder makes
        // file.parentFile exist.
        shareDir.mkdirs()
        val bos = ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos)
        // Recycled whether or not compression succeeded, because the bytes already sit in bos.
        bitmap.recycle()
        bos.flush()
        if (!ok) return false
        val bis = ByteArrayInputStream(bos.toByteArray())
        val ok2 = StreamTextReader.saveStreamToFile(bis, checkNotNull(file.parentFile), file.name)
        bis.close()
        bos.close()
        return ok2
    }

    /**
     * For native landscapes this tries a high-res cover first and falls back to the low-res asset
     * copy; for other landscapes it scales the stored photo. Returns null when no cover can be
     * produced.
     */
    private suspend fun createCoverFile(item: LandscapeViewItem): File? {
        val isNative = LandscapeInfo.isNative(item.landscapeId)
        val result: File?
        if (isNative) {
            // In this branch trimCache runs on the calling main dispatcher, unlike the remote
            // branch where it runs inside the IO block.
            trimCache()
            result = withContext(Dispatchers.IO) { prepareHighResCover(item) }
            if (result != null) return result

            // return from assets folder
            return withContext(Dispatchers.IO) { prepareAssetCover(item) }
        } else {
            return withContext(Dispatchers.IO) {
                trimCache()
                prepareRemoteCover(item)
            }
        }
    }

    /**
     * Deletes every file in the share folder once it holds three or more entries; with fewer
     * files, or no folder, nothing is removed. A deleted cover is simply rebuilt, because the
     * prepare methods look files up by name.
     */
    private fun trimCache() {
        val dir = shareDir
        if (!dir.exists()) return
        val files = dir.listFiles()
        if (files != null && files.size >= 3) {
            for (f in files) f.delete()
        }
    }

    /**
     * Copies the bundled asset landscape/cover/<shortId>.jpg into the share folder as
     * <shortId>_cover_lr.jpg. context.assets.open throws IOException if that asset is absent.
     */
    private fun prepareAssetCover(item: LandscapeViewItem): File? {
        val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
        val input: InputStream = context.assets.open("landscape/cover/$shortId.jpg")
        val file = File(shareDir, shortId + "_cover_lr.jpg")
        // Reuses a copy made earlier; the stream that is already open is closed before returning.
        if (file.exists()) {
            input.close()
            return file
        }
        shareDir.mkdirs()
        // On failure it logs and returns null, which createCoverFile passes on, so shareAsync
        // calls urlCallback(null).
        if (!StreamTextReader.saveStreamToFile(input, shareDir, file.name)) {
            writeLog("LandscapeCoverShareController", "problem saving file ${file.name}")
            return null
        }
        return file
    }

    /**
     * Saves a native landscape's high-res cover as <shortId>_cover.jpg, reusing an existing file.
     * It returns null when downloadCover fails, so createCoverFile falls back to the asset copy.
     */
    private fun prepareHighResCover(item: LandscapeViewItem): File? {
        val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
        val file = File(shareDir, shortId + "_cover.jpg")
        if (file.exists()) return file
        val uri = LandscapeCoverImageLoader.getCoverUri(item)
        writeLog("LandscapeCoverShareController", "prepareHighResCoverFile: uri=$uri")
        if (!downloadCover(uri, file)) return null
        return file
    }

    private fun downloadCover(url: String, file: File) : Boolean {
        // Both network policies are OFFLINE, so Picasso serves the image only from its local
        // cache; the method returns false when no bitmap comes back.
        val bitmap = Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).toBitmap() ?: return false
        val ok = saveBitmapAsJpeg(bitmap, file)
        if (!ok) {
            writeLog("LandscapeCoverShareController", "problem saving file ${file.name}")
            return false
        }
        return ok
    }

    /**
     * Works from photo.jpg in the remote landscape's folder and reads only its bounds first. A
     * photo at most 760 px tall is shared as it is; a taller one is scaled to 760 px high, keeping
     * its aspect ratio, and saved as <shortId>_cover.jpg.
     */
    private fun prepareRemoteCover(item: LandscapeViewItem): File? {
        val shortId = LandscapeServer.parseShortId(item.landscapeId)
        val file = File(shareDir, shortId + "_cover.jpg")
        if (file.exists()) return file
        val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(item.landscapeId)
        var input = File(File(dir.path), "photo.jpg")
        if (!input.exists()) return null
        val options = BitmapFactory.Options()
        // Reads only the dimensions without allocating pixels; outWidth and outHeight stay -1 when
        // the file cannot be decoded, which the check below catches.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(input.absolutePath, options)
        val w = options.outWidth
        val h = options.outHeight
        if (w < 0 || h < 0) return null

        val targetHeight = 760
        if (h <= targetHeight) {
            // Returns the original photo, not a copy in the share folder, so trimCache never
            // deletes it.
            return input
        }
        // Example: a 2000x1500 photo gives 760/1500*2000 = 1013.33, rounded to 1013 px wide.
        val targetWidth = (targetHeight.toFloat()/h * w).roundToInt()

        val bitmap = Picasso
                .get()
                .load("file://" + input.absolutePath)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .resize(targetWidth, targetHeight)
                .toBitmap()
                ?: return null
        val ok = saveBitmapAsJpeg(bitmap, file)
        if (!ok) return null
        return file
    }

    /**
     * Resolved on each access, relative to context.externalCacheDir.
     */
    private val shareDir: File
        get() = File(context.externalCacheDir, "share")

    private val shareService: DynamicLinks
        get() = AppServices.dynamicLinks

    fun shareAsync(landscapeItem: LandscapeViewItem) {
        job = scope.launch {
            busyCallback?.invoke(true)
            val coverFile = createCoverFile(landscapeItem)
            busyCallback?.invoke(false)

            var coverFileUri: Uri? = null
            if (coverFile != null) {
                try {
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths; any failure leaves coverFileUri null, so no
                    // intent is sent.
                    coverFileUri = FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, coverFile)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    writeLog("LandscapeCoverShareController", "shareAsync: error getting uri from FileProvider")
                    logException(t)
                    // A missing file goes to the crash reporter; an existing file that still fails
                    // is reported to the caller through urlCallback.
                    if (!coverFile.exists()) {
                        CrashReporter.setString("cover_file", coverFile.absolutePath)
                        CrashReporter.recordException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        urlCallback?.invoke("Failed to find configured root")
                    }
                    coverFileUri = null
                }
            }

            // Default link, kept for Huawei store builds and whenever the dynamic link comes back
            // null.
            var shortUrl = StoreUtil.getShortDownloadFreeUrl()
            if (YoModel.store != Store.HUAWEI) {
                val shortLinkUri : Uri? = shareService.createShortLink(landscapeItem.landscapeId).await()

                if (shortLinkUri != null) {
                    shortUrl = shortLinkUri.toString()
                } else {
                    writeLog("LandscapeCoverShareController", "problem preparing a dynamic link")
                }
            }

            // No cover sends urlCallback(null); a cover with a uri starts the share; a cover whose
            // uri failed sends nothing more, because the catch block already reported it.
            if (coverFile == null) {
                urlCallback?.invoke(null)
            } else if (coverFileUri != null) {
                writeLog("LandscapeCoverShareController", "shareAsync: sending url=$shortUrl, cover=$coverFileUri")
                // checkNotNull throws IllegalStateException if the landscape id has no entry in
                // LandscapeInfoCollection.
                startShare(checkNotNull(LandscapeInfoCollection.get(landscapeItem.landscapeId)), coverFileUri, shortUrl)
            }

            job = null
        }
    }

    /**
     * Builds an ACTION_SEND intent with a subject and with plain-text and HTML versions of the
     * landscape name and link, attaches the cover when a uri is given, and wraps it in a chooser
     * passed to intentCallback.
     */
    private fun startShare(info: LandscapeInfo, uri: Uri?, url: String) {
        val siteTitle = Strings.get("YoWindow Weather") + " | " + Strings.get("Landscape")
        // The manifest name is the key for the localized landscape name; a null name throws.
        val id = checkNotNull(info.manifest.name)
        val subject = siteTitle + " | " + Strings.get(id)
        val urlText = Strings.get("Landscape") + " \"" + Strings.get(id) + "\" " + url + "\n" +
                "#" + Strings.get("YoWindow Weather") + "\n"
        val html = """
            <a href="$url">${Strings.get("Landscape") + " \"" + Strings.get(id)}"</a>
#${Strings.get("YoWindow Weather")}
            <br/>
            """.trimIndent()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, urlText)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html)
        if (uri != null) {
            // Uses the JPEG MIME type whenever a cover stream is attached; plain HTML is used only
            // when there is none.
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.type = "text/html"
        }
        // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a non-Activity context.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val chooserIntent = Intent.createChooser(intent, Strings.get("Share"))
        intentCallback?.invoke(chooserIntent)
    }

    /**
     * Drops all callbacks first, so a coroutine still finishing reports to nobody, then cancels
     * any running job.
     */
    fun release() {
        urlCallback = null
        busyCallback = null
        intentCallback = null
        val job = this.job
        if (job != null) {
            job.cancel()
            this.job = null
        }
    }
}
