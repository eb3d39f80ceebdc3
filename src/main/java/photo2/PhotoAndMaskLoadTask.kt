package photo2

import android.graphics.Bitmap
import app.landscape.task.PhotoBackup
import core.AppHolder
import java.io.IOException
import log.Logger
import photo.PhotoData
import photo.FenneRenHelper
import rs.lib.mp.RsError
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.ResultTask

/**
 * Load photo file + mask file
 *
 * @property mode 0 - no mask rotation
 * @property allowEmptyMask If false, successfully loaded photo data w/o mask is not an error.
 * If true successfully loaded photo data w/o mask is an error which causes task failure.
 */
class PhotoAndMaskLoadTask(
    private val photoData: PhotoData,
    private val mode: Int,
    private val allowEmptyMask: Boolean
) : ResultTask<PhotoData?>() {
    override var result: PhotoData? = null

    /**
     * Runs off the main thread and reports failure through errorFinishThreadSafe; result stays
     * null unless the load fully succeeds.
     */
    override fun doRun() {
        Companion.log("loadInBackground: hasBackup=%b", photoData.isPreviewed)
        val context = AppHolder.Companion.getInstance().getContext()

        val photoHelper = FenneRenHelper(context)
        var photoResult: PhotoData? = null
        var maskBitmap: Bitmap? = null
        var success = false
        try {
            val backupPhotoCopy = photoData
            val photoCopy = PhotoData(photoData)

            val originalRemaining: PhotoData = photoData
            // A previewed task whose photo and mask bitmaps are both gone is restored from the
            // backup; isPreviewed is cleared on both objects before loading.
            if (originalRemaining.photoBitmap == null && originalRemaining.maskBitmap == null && originalRemaining.isPreviewed) {
                originalRemaining.isPreviewed = false
                photoCopy.isPreviewed = false
                Companion.log("loadInBackground: restoring mask from backup ...")
                maskBitmap = PhotoBackup.getInstance(context).loadBitmap("mask")
                // Without the backed-up mask there is nothing to size the photo against, so the
                // task fails at once.
                if (maskBitmap == null) {
                    Companion.error("loadInBackground: problem restoring mask!!!")
                    errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
                    return
                }
                // the restored mask defines the target size
                val maskSize = Point2()
                maskSize.x = maskBitmap.width.toFloat()
                maskSize.y = maskBitmap.height.toFloat()
                photoHelper.setTargetSize(maskSize)
                // Passed to the helper's memory budget together with the mask-derived target size.
                photoHelper.setMemoryMultiplier(6)
                Companion.log("loadInBackground: restoring mask from backup ok")
            } else {
                // The mask reference is kept locally before recycling, since recycle runs on both
                // the original and the copy.
                maskBitmap = photoCopy.maskBitmap

                // detach the mask from the original and the copy, it is attached to the loaded result below
                backupPhotoCopy.maskBitmap = null
                photoCopy.maskBitmap = null
                backupPhotoCopy.recycle()
                photoCopy.recycle()
            }

            Companion.debug("loadInBackground: invoking GC ...")
            // Requested before decoding the photo, while the old bitmaps have just been recycled.
            Runtime.getRuntime().gc()
            Companion.log("loadInBackground: loading photoData ...")

            photoResult = photoHelper.loadPhotoOrLandscape(photoCopy)
            // With mode 0, no photo, no mask or no source, the mask is not rotated.
            if (mode == 0 || photoResult.photoBitmap == null || maskBitmap == null || !photoResult.hasSource()) {
                if (photoResult.photoBitmap != null && maskBitmap != null) {
                    // Here the mask the helper attached to the result is recycled and
                    // replaced by the local mask.
                    photoResult.maskBitmap?.recycle()
                    photoResult.maskBitmap = maskBitmap
                }
            } else {
                // the mask is rotated only when a mode is given and the photo has a source
                photoResult.maskBitmap = photoHelper.rotateBitmap(maskBitmap, mode)
                // The rotated bitmap is a separate copy, so the unrotated mask is recycled after
                // rotation.
                maskBitmap.recycle()
            }
            // A missing photo always fails; a missing mask fails only when allowEmptyMask is true,
            // despite the property doc saying the reverse.
            success = !(photoResult.photoBitmap == null || (allowEmptyMask && photoResult.maskBitmap == null))
        } catch (e: IOException) {
            Companion.error("loadInBackground: error %s", e.toString())
            Logger.logException(e)
            // The local mask would otherwise stay unreleased when loading throws.
            maskBitmap?.recycle()
        } catch (e: OutOfMemoryError) {
            Companion.error("loadInBackground: error %s", e.toString())
            e.printStackTrace()
            maskBitmap?.recycle()
        }
        Companion.log("loadInBackground: success=%b", success)
        if (success) {
            result = photoResult
        } else {
            errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
        }
    }

    companion object {
        private fun log(message: String, vararg args: Any?) {
            Logger.info("PhotoAndMaskLoadTask", message, *args)
        }

        private fun error(message: String, vararg args: Any?) {
            Logger.error("PhotoAndMaskLoadTask", message, *args)
        }

        private fun debug(message: String, vararg args: Any?) {
            Logger.debug("PhotoAndMaskLoadTask", message, *args)
        }
    }

}
